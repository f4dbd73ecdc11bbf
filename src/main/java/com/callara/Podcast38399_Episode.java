/*
 * Shows one episode of a playlist and drives its playback and download through two bound services.
 * onStart takes the playlist, shows the track at trackIndex, binds the audio and cache services
 * and registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so the service fields are only usable while the activity is started.
 * Service callbacks and broadcasts feed a small set of UI helpers: controls, status text, menu
 * items, the seek bar and a blink timer. All of these helpers key off trackIndex and
 * getCurrentUri. Buttons, the options menu and the context menu call the services directly when
 * they are bound, and some actions fall back to service intents when they are not.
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
 * trackIndex and playlist decide which item every helper acts on, and getCurrentUri derives the
 * URI from them. Broadcasts that name another URI or track are ignored or only reset the controls.
 */
public class Podcast38399_Episode extends AndromoActivity {

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Becomes true only after the binder yields a non-null service. Cleared on disconnect and in
     * onStop, together with audioService.
     */
    private boolean audioBound;
    /**
     * Null before the connection arrives and again after onStop or a disconnect, so each use
     * checks it first.
     */
    private AudioService audioService;
    /**
     * Reconciles this screen's playlist with the one the audio service already holds, so the
     * screen picks up or hands over playback without interrupting other active audio.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that can come back null. In that case the method
            // returns early, and audioBound stays false so startAndBind will bind again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Done before the playlist reconciliation so the seek bar already shows the service's
            // position for this track if it is playing it.
            refreshPlaybackUi();
            // There are two paths. With a local playlist, that playlist is reconciled with the
            // service's. Without one, the screen adopts the service's playlist only if it was
            // started from this activity class.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service holds the same playlist, its instance is adopted so both
                    // share one current index and one playback state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (!(servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                            || servicePlaylist.playbackState == AudioService.PlaybackState.Playing)
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Reached only when the service's other playlist is not preparing, playing
                        // or paused. For example, a stopped playlist is replaced, but a paused one
                        // is left alone. Player type 2 is the value this screen sends and later
                        // tests for in STATE_CHANGED broadcasts and at the adopt path below.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // A missing or empty service playlist is always replaced by this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-track menu item depends on whether the playlists now match, so the menu
                // is rebuilt.
                supportInvalidateOptionsMenu();
                boolean shouldBlink;
                // Blinking starts only when the service is paused on the displayed track and its
                // current item is the same item as the playlist's. Every branch then returns, so
                // the adopt path below is skipped.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentAudioItem = playlist.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isSameAs(audioService.getCurrentItem())) {
                        shouldBlink = true;
                    } else {
                        shouldBlink = false;
                    }
                    if (shouldBlink) {
                        startBlink();
                        return;
                    }
                    return;
                }
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                // The class name must equal the name stored in the playlist or contain its stored
                // fragment. Only then is the service's playlist shown here, at the service's
                // current index.
                String activityClassName = Podcast38399_Episode.this.getClass().getName();
                if (activityClassName.equals(servicePlaylist.activityClassName)
                        || activityClassName.contains(servicePlaylist.classNameFragment)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the service fields are cleared. The receivers stay registered until onStop.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Listens to the audio service's local broadcasts. It is registered in onStart and
     * unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioItem currentItem;
            String intentAction = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                currentItem = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                // A state is applied only when player type 2 is reported, the broadcast item
                // matches the playlist's current item, and that item is the displayed track. Every
                // other STATE_CHANGED resets the controls to their idle look.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws on a null or unknown state name, so the extra must hold
                    // one of the PlaybackState constant names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updateControls(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlink();
                        // The cache status wins over the fallback. For example, a downloaded file
                        // playing shows DOWNLOADED, while a file unknown to the cache shows
                        // PLAYING.
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            // currentItem is reused for the displayed track's own item, which the
                            // buffering test below needs.
                            currentItem = playlist.getItem(trackIndex);
                            // The buffering text appears only for a remote item that the cache has
                            // not downloaded. When the cache service is unbound, any remote item
                            // counts as not downloaded.
                            if (!(currentItem == null || !currentItem.isRemote()
                                    || (cacheService != null && cacheService.isDownloaded(currentItem.uri)))) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                    // The goto-track item is refreshed only on Playing, since only then can the
                    // service have moved to a different track.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                        return;
                    }
                    return;
                }
                // This is reached for other player types, other tracks or mismatched items. The
                // seek bar, buttons and blink are reset so no foreign state shows on this track.
                resetSeekBar();
                updateControls(false);
                stopBlink();
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // getSeekBar has filled the field, so seekBar is non-null here.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setLevel(fileName, seekPosition);
                    }
                }
            } else if (!"com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                if ("com.callara.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                    // Skips a redraw when the service reports the track that is already on screen,
                    // or a track of another playlist. The local shadows the field, hence the
                    // qualified name.
                    if (trackIndex != Podcast38399_Episode.this.trackIndex && isPlaylistActive()) {
                        showTrack(trackIndex);
                    }
                } else if ("com.callara.broadcast.ERROR".equals(intentAction) && audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Null until cacheConnection connects and again after onStop, so the helpers treat null as "no
     * cache information".
     */
    private AudioCacheService cacheService;
    /**
     * Obtained first thing in onCreate. onStart and onStop use it to register and unregister the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set in onStart and cleared only in onStop, so onStart binds the cache service at most once
     * per start.
     */
    private boolean cacheBinding = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheBound is set even when the reference yields null. In that case the rest of the
            // method is skipped.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // The service is pointed at the same two file names that the LOADED broadcast
                // handler checks before refreshing the menu.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38399_cache.dat");
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Once the cache is reachable, the displayed track's stored status can be
                        // shown.
                        refreshCacheStatus(trackItem.uri);
                        // The stored seek position is restored unless the audio service is already
                        // on this exact track. In that case the live position set by
                        // refreshPlaybackUi is kept.
                        if (!(audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex)) {
                            restoreSeekProgress(trackItem.uri);
                        }
                    }
                    // The download, cancel and delete items all need cacheService, so their
                    // visibility is recomputed now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * Looked up lazily by hideDownloadProgress and the download progress handler.
     */
    private ProgressBar downloadProgress;
    /**
     * The four menu item fields are captured in onCreateOptionsMenu and stay null until the menu
     * exists, so every setter checks them.
     */
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private MenuItem gotoTrackItem;
    /**
     * Static and shared by all instances. It gates the download items in onPrepareOptionsMenu and
     * the download entries of the context menu.
     */
    private static boolean downloadEnabled;
    /**
     * statusText and seekBar are cleared in onStop and looked up again on next use.
     */
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    /**
     * Set when a bind of the audio service is requested. Cleared only in onStop, together with
     * audioBound.
     */
    private boolean serviceBinding;

    /**
     * Finds the seek bar once and caches it in the field. Callers then use the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache's status for the URI unless that status is NONE or the cache is unbound.
     * In those cases the fallback is returned. For example, NONE with fallback STOPPED gives
     * STOPPED.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : fallback;
    }

    /**
     * The service is started first so it keeps running apart from this binding.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        // When already bound, no connection callback will arrive, so the UI is refreshed right
        // away instead.
        if (!audioBound) {
            serviceBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    /**
     * Handles cache service broadcasts. Every branch except LOADED compares a URI extra with
     * getCurrentUri and ignores other files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String fileName;
            String streamUri;
            String errorMessage;
            CacheItem.CacheState status;
            // LOADED carries a cache file name rather than a stream URI, matched against the two
            // names set in cacheConnection.
            if ("com.callara.AudioCache.broadcast.LOADED".equals(intentAction)) {
                fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName == null) {
                    return;
                }
                if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38399_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                // Null and empty URIs are rejected before comparing, because getCurrentUri returns
                // an empty string when no item is shown.
                fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName == null) {
                    return;
                }
                if (fileName.length() <= 0) {
                    return;
                }
                if (fileName.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                streamUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (streamUri == null) {
                    return;
                }
                if (streamUri.length() <= 0) {
                    return;
                }
                if (streamUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // The stored state is updated only when both the cache service and the
                    // playlist are present.
                    if (cacheService != null && playlist != null) {
                        // -1 marks "service not on this track"; the stored position is updated along
                        // with the state only when a live position is known.
                        int progressPosition = isPlayingCurrentTrack()
                                ? audioService.getCurrentPosition()
                                : -1;
                        if (progressPosition != -1) {
                            cacheService.setLevelWithStatus(streamUri, progressPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(streamUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(intentAction)) {
                fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName == null) {
                    return;
                }
                if (fileName.length() <= 0) {
                    return;
                }
                if (fileName.equals(getCurrentUri())) {
                    // 4500 ms, so the deleted message stays visible for 4.5 s before being
                    // replaced.
                    int delayMillis = 4500;
                    showStatus(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public final void run() {
                                // The order of precedence is playing, then paused, then the cache
                                // status. With neither service bound, only the menu is refreshed.
                                CacheItem.CacheState cacheStatus;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    cacheStatus = cacheService.getStatus(getCurrentUri());
                                    setStatusText(cacheStatus);
                                }
                                updateMenuItems();
                            }
                        }, delayMillis);
                    }
                    Toast.makeText(Podcast38399_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName == null) {
                    return;
                }
                if (fileName.length() <= 0) {
                    return;
                }
                if (fileName.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(intentAction)) {
                streamUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (streamUri == null) {
                    return;
                }
                if (streamUri.length() <= 0) {
                    return;
                }
                if (streamUri.equals(getCurrentUri())) {
                    errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                streamUri = intent.getStringExtra("com.callara.extra.FILE");
                if (streamUri == null) {
                    return;
                }
                if (streamUri.length() <= 0) {
                    return;
                }
                if (streamUri.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.callara.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws for a name that is not a CacheState constant, so the
                        // extra must hold one of those names.
                        status = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * A color of -1 means the text color of the toolbar theme attribute is used. If that attribute
     * cannot be resolved, tintColor keeps its previous value. The result tints the play and pause
     * icons and five text views.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int themeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
            }
        } else {
            tintColor = color;
        }
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            // SRC_IN replaces the icon's color with the tint while keeping the icon's alpha shape.
            ivPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Adds a context menu item only if its id is not already present, so the same id never appears
     * twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY show as a blank status. Every other state shows its label.
     */
    private void setStatusText(final CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Local and resource items and live streams play at once; remote items play from cache when
     * cached, otherwise stream or download depending on playerType. The seek bar position is stored
     * as the start position every time.
     */
    private void startPlayback(PlayerType playerType) {
        // Nothing happens without a playlist or when trackIndex is not a valid index for it.
        if (!(playlist == null || !playlist.isValidIndex(trackIndex))) {
            if (audioService != null) {
                // The service receives this playlist before the PLAY intent, so TRACK_INDEX is
                // read against the same list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local files, assets and live streams need neither cache nor download, so they
                // start at once from the seek bar position.
                if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream()) {
                    Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        // Storing the start position means a later restore starts from the same
                        // point.
                        cacheService.setLevel(audioItem.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBind(playIntent);
                } else if (!audioItem.isLiveStream()) {
                    if (audioItem.isRemote()) {
                        // Remote items need the cache service to decide between cached and
                        // streamed playback. Without it, the user sees a toast and nothing plays.
                        if (cacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A downloaded remote item plays from the cache.
                        if (cacheService.isDownloaded(audioItem.uri)) {
                            Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                            cacheService.setLevel(audioItem.uri, seekPosition);
                            // STREAMING is shown only when the service is already on this file and
                            // streaming it. Otherwise the label is PLAYING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBind(playIntent);
                        } else if (playerType != PlayerType.STREAM) {
                            if (canDownload(audioItem.uri)) {
                                String uri = audioItem.uri;
                                if (uri == null || uri.length() <= 0) {
                                    return;
                                }
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The seek position is stored before the download so that
                                    // playback started later resumes from it.
                                    cacheService.setLevel(audioItem.uri, getSeekProgress());
                                    // A download that fails to start, or a missing external
                                    // storage, is reported by toast.
                                    if (!cacheService.download(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Forced streaming plays straight from the remote URI.
                            Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                            cacheService.setLevel(audioItem.uri, seekPosition);
                            // PLAYING is shown only when the service is on this file and plays a
                            // cached copy. Otherwise the label is STREAMING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingCachedFile()
                                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBind(playIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * The buttons container gets the listener matching the state, so tapping anywhere on it pauses
     * while playing and plays otherwise.
     */
    private void updateControls(boolean isPlaying) {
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
            // Exactly one of play and pause is shown.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when the cache is unbound. For example, a status of NONE or CANCELLED allows a
     * download, while DOWNLOADING blocks one.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(uri);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * An index with no item is ignored and leaves trackIndex unchanged. Otherwise trackIndex is
     * set first, because every helper called below reads it through getCurrentUri.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;
                String title = audioItem.title;
                String desc = audioItem.description;
                String dateText = "";
                // A parsed date is shown relative to now, at minute resolution, with abbreviated
                // units and month.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date parsedDate = DateParser.parse(audioItem.date);
                    long now = new Date().getTime();
                    // A date that DateParser cannot read is shown as the raw string.
                    dateText = parsedDate != null
                            ? DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString()
                            : audioItem.date;
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based. For example, trackIndex 2 in a 10-item playlist
                    // shows the x_of_y text with 3 and 10.
                    String msg = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(msg);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date view instead of leaving a blank line.
                if (dateText == null || dateText.length() <= 0) {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                } else if (dateView != null) {
                    dateView.setText(dateText);
                    dateView.setVisibility(View.VISIBLE);
                }
                TextView descText = (TextView) findViewById(R.id.description_text);
                if (descText != null) {
                    // Only a null description gets the placeholder. An empty string is shown as
                    // is.
                    if (desc == null) {
                        desc = getString(R.string.no_description);
                    }
                    descText.setText(desc);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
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
                refreshCacheStatus(audioItem.uri);
                // The progress bar stays only while this file is downloading. Otherwise it would
                // remain from the track shown before.
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The duration is in seconds and the seek bar works in milliseconds. For example,
                // 90 s gives a max of 90000. A duration of 0 leaves the previous max and total
                // time in place.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Restored after the max is set, so the position is not clamped to an older max.
                restoreSeekProgress(audioItem.uri);
                updateGotoTrackItem();
                updateMenuItems();
                // Brings the buttons, blink and status in line with the service's state for the
                // newly shown track.
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastResId)).append(")");
            }
        }
    }

    /**
     * True only when both the service and this screen hold the same playlist.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Counts only DOWNLOADING, whereas isQueuedOrDownloading also counts QUEUED.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the displayed track, without consulting the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED) {
            return true;
        }
        if (status == CacheItem.CacheState.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * True when the service is positioned on the displayed track of the same playlist, whether or
     * not it is actually playing.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())
                || audioService.currentTrackIndex != trackIndex) {
            return false;
        }
        return true;
    }

    /**
     * Only the displayed track can be paused. PAUSED is written to the cache before the PAUSE
     * intent is sent to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Null and empty URIs never match. Otherwise the URI must equal the displayed item's URI
     * exactly.
     */
    private boolean isCurrentFile(String uri) {
        return uri == null || uri.length() <= 0 || !uri.equals(getCurrentUri()) ? false : true;
    }

    /**
     * NONE stands in for any URI while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        return cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Every receiver
     * compares incoming URIs with this value.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing while the cache service is unbound, so the previous status text stays.
     */
    private void refreshCacheStatus(String uri) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(uri));
        }
    }

    /**
     * Free-text counterpart of setStatusText, used for buffering, errors and download progress.
     */
    private void showStatus(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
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
     * Restores the position stored in the cache for the URI. Does nothing while the cache service
     * is unbound.
     */
    private void restoreSeekProgress(String uri) {
        if (cacheService != null) {
            int progress = Math.max(cacheService.getPosition(uri), 0);
            // A stored position of 0 or less starts the seek bar at the beginning.
            if (getSeekBar() != null) {
                int progressPosition = progress;
                seekBar.setProgress(progressPosition);
                setCurrentTimeText(TimeFormatter.formatTime(progressPosition));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Share is always shown as an action with its icon when enabled, and removed from the menu
        // otherwise.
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

    /**
     * The goto-track item is visible only when the service is bound, a track is shown, the
     * playlist is active, and the displayed track is not the playlist's current one. The menu is
     * invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        boolean visible;
        if (gotoTrackItem != null) {
            visible = gotoTrackItem.isVisible();
            boolean canShowGotoItem = audioService == null || trackIndex == -1 || !isPlaylistActive() || isCurrentTrack() ? false : true;
            if (visible != canShowGotoItem) {
                gotoTrackItem.setVisible(canShowGotoItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items. invalidate is called
     * once, and only if at least one of them changed.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        // Without the cache service or a playlist, all three items are hidden.
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        } else {
            String currentUri = getCurrentUri();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            // Download, cancel and delete concern only remote items. Download and cancel need an
            // uncached file, delete a cached one.
            final boolean downloadable = (currentAudioItem == null || !currentAudioItem.isRemote()
                    || cacheService.isDownloaded(currentUri)) ? false : true;
            boolean wasVisible;
            boolean newVisible;
            if (downloadItem != null) {
                wasVisible = downloadItem.isVisible();
                newVisible = downloadable && canDownload(currentUri);
                if (wasVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                wasVisible = cancelDownloadItem.isVisible();
                // Cancel shows only while status is DOWNLOADING. onPrepareOptionsMenu also shows
                // it for QUEUED.
                newVisible = downloadable && isDownloading(currentUri);
                if (wasVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                wasVisible = deleteItem.isVisible();
                newVisible = currentAudioItem != null && currentAudioItem.isRemote() && cacheService.isDownloaded(getCurrentUri());
                if (wasVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Polls the service's current state and applies the same mapping as the STATE_CHANGED handler.
     * showTrack calls it so a newly shown track reflects the service at once.
     */
    private void syncWithService() {
        if (audioService != null) {
            // Another track's state is not shown for this one.
            if (!isPlayingCurrentTrack()) {
                updateControls(false);
                stopBlink();
                return;
            }
            updateControls(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();
                stopBlink();
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Buffering is shown for a remote item that is not downloaded, and for any
                    // remote item while the cache is unbound.
                    if (audioItem != null && audioItem.isRemote()
                            && (cacheService == null || !cacheService.isDownloaded(audioItem.uri))) {
                        showStatus(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Sets the bar to 0 and the time label to 0:00, as for a stopped track.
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
     * Always looks up the seek bar again. When the service is prepared on the displayed track, the
     * bar shows the live duration and position. Otherwise it shows the position stored in the
     * cache.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        SeekBar seekBar = this.seekBar;
        if (seekBar != null && audioService != null) {
            boolean tracking;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex) {
                tracking = true;
            } else {
                tracking = false;
            }
            if (audioService.isPrepared() && tracking) {
                // The service duration replaces the item duration set by showTrack, in the same
                // millisecond unit.
                seekBar.setMax(audioService.getDuration());
                int seekProgress = audioService.getCurrentPosition();
                if (seekProgress > 0) {
                    seekBar.setProgress(seekProgress);
                    setCurrentTimeText(TimeFormatter.formatTime(seekProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is scheduled to take over the once-per-second
                    // updates.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                // Without the cache service or an item, the bar is set to 0 and the time label is
                // left unchanged.
                if (cacheService != null && audioItem != null) {
                    int cachedPosition = cacheService.getPosition(audioItem.uri);
                    if (cachedPosition > 0) {
                        seekBar.setProgress(cachedPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(cachedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags act. The service seeks only when it is on this track, but the
            // position is always stored so the next play starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    boolean isSameTrack;
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex) {
                            isSameTrack = true;
                        } else {
                            isSameTrack = false;
                        }
                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setLevel(getCurrentUri(), progress);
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
            // The buttons show pause only when the service is playing this very track.
            updateControls(audioService.isPlaying() && tracking);
        }
    }

    // Toggles the current-time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the label between visible and invisible. Nothing happens until the
            // label has been looked up.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The state used for the next blink tick.
     */
    private boolean blinkVisible;

    /**
     * Called when playback of the displayed track is paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the label visible so it is not left hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tap plays with playMode, the default play mode read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            PlayerType playerType = playMode;
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A tap pauses, but only when the service is on the displayed track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        Intent contextIntent;
        PlayerType playerType;
        switch (itemId) {
            // Download and play: the download is given a play PendingIntent for this track, built
            // with the request code from IdGenerator.nextId.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        PendingIntent dnlAndPlayIntent =
                                Podcast38399.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, dnlAndPlayIntent);
                        } else {
                            Intent legacyDnlIntent = new Intent(
                                    "com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            legacyDnlIntent.putExtra(
                                    "com.callara.extra.FROM_URI", getCurrentUri());
                            legacyDnlIntent.putExtra(
                                    "com.callara.extra.AUTOPLAY", true);
                            legacyDnlIntent.putExtra(
                                    "com.callara.extra.AUTOPLAY_INTENT", dnlAndPlayIntent);
                            startService(legacyDnlIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Download only, with no autoplay, directly or through an intent.
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    contextIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    contextIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    contextIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(contextIntent);
                }
                return true;
            // Cancel only works while the cache service is bound.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Stream forces direct playback, even for an item that would otherwise be downloaded
            // first.
            case 14:
                playerType = PlayerType.STREAM;
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                return true;
            // Play uses the preferred play mode.
            case 15:
                playerType = playMode;
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    contextIntent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(contextIntent);
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 and zeroes the stored position of the playlist's
                // current item. The bar is reset only when the service is on the displayed track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (!(cacheService == null || playlist == null)) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            cacheService.setLevel(currentAudioItem.uri, 0);
                        }
                    }
                    if (!(getSeekBar() == null || !isPlayingCurrentTrack())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Delete removes the cached copy, directly or through a DELETE intent.
            case 19:
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentUri());
                } else {
                    contextIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    contextIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(contextIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Created with the activity on its thread and used for the delayed status refresh after a
     * deletion.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;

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
     * -1 means no track is shown. The value is saved under Track in onSaveInstanceState and read
     * back in onCreate.
     */
    private int trackIndex = -1;
    private Playlist playlist;

    @Override
    public void onNewIntent(Intent intent) {
        // The manager's current playlist replaces the held one only when it exists. A missing
        // TRACK_INDEX leaves the shown track as it is.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast38399_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem menuItem) {
        Intent shareIntent;
        switch (menuItem.getItemId()) {
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent optDnlIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    optDnlIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    optDnlIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(optDnlIntent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track. A toast explains a missing playlist or a
                // missing current track.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        int msgId = R.string.no_current_track;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int msgId = R.string.error_no_playlist;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                shareIntent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share: {
                // With no playlist, the activity title is shared. Otherwise the text is the title
                // with any artist, album and parsed date in parentheses, then the URI.
                String shareText = getTitle().toString();
                if (playlist != null) {
                    String itemText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title = title + " (";
                            if (hasArtist) {
                                title = title + artist;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasDate) {
                                    // Dates that DateParser cannot read are left out of the
                                    // parentheses.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }
                        title = title + " ";
                        itemText = title + audioItem.uri;
                    }
                    shareText = itemText;
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is wrapped by the listening_to string.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            }
            case R.id.rewind:
                // Same steps as the context menu's rewind entry.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (!(cacheService == null || playlist == null)) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            cacheService.setLevel(currentAudioItem.uri, 0);
                        }
                    }
                    if (!(getSeekBar() == null || !isPlayingCurrentTrack())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent only when the service holds this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        startActivity(shareIntent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean arePlaylistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Goto is shown when the playlists match and the playlist has a current track
                // other than the displayed one.
                boolean newVisible = arePlaylistsSame && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                gotoTrackItem.setVisible(newVisible);
            }
        }
        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean downloadable = currentAudioItem != null && currentAudioItem.isRemote()
                    && !cacheService.isDownloaded(currentUri);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentAudioItem != null && currentAudioItem.isRemote() && cacheService.isDownloaded(getCurrentUri()));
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate restores the same track after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast38399_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            // A track already held wins over the launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    index = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The guard stops a second bind while one is pending. The audio service is only bound here
        // and is started later by startAndBind when playback begins.
        if (!audioBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioStartIntent = new Intent("com.callara.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioStartIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheStartIntent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            // The cache service is also started so it outlives this binding.
            bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38399_cache.dat");
        }
        // The receivers are set to null in onStop, so each start registers them afresh with the
        // local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Shows the cache or live position straight away. The audio connection repeats this once
        // bound.
        refreshPlaybackUi();
    }

    /**
     * STREAM applies until onStart reads the preference.
     */
    private PlayerType playMode = PlayerType.STREAM;

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before cacheService is cleared below.
        AudioCacheService.saveCache(this, cacheService);
        // A pending bind is unbound too, so a connection requested in onStart is never left
        // behind.
        if (audioBound || serviceBinding) {
            unbindService(audioConnection);
            audioBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // stopBlink runs before the views are forgotten, so the time label is left visible.
        stopBlink();
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor) {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(textColor);
    }

    /**
     * A single instance of each listener is shared by the buttons and by updateControls.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem currentAudioItem = playlist.getItem(trackIndex);
                boolean isDownloadable = currentAudioItem != null && currentAudioItem.isRemote()
                        && !cacheService.isDownloaded(getCurrentUri());
                if (!isDownloadable) {
                    if (audioService == null) {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    if (downloadEnabled && canDownload(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String uri = getCurrentUri();
                    boolean hasStreamOverride;
                    if (cacheService != null) {
                        CacheItem.CacheState existing = cacheService.getStatus(uri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded, playing or paused. For example, NONE or CANCELLED offer it.
                        hasStreamOverride = (existing == CacheItem.CacheState.STREAMING
                                || existing == CacheItem.CacheState.DOWNLOADING
                                || existing == CacheItem.CacheState.DOWNLOADED
                                || existing == CacheItem.CacheState.PLAYING
                                || existing == CacheItem.CacheState.PAUSED) ? false : true;
                        if (hasStreamOverride) {
                            addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                        }
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind appears only when the seek bar is past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete appears for any item whose URI the cache reports as downloaded.
                if (cacheService.isDownloaded(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The tint used when the theme text color cannot be resolved in applyTint.
     */
    private int tintColor = -536870913;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with a fixed style key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38399_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated controls keep their own root id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play and pause buttons and the buttons container for context menus
            // makes a long press open onCreateContextMenu.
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
        // The podcast resource id is looked up by name only once, while it still holds -1.
        if (podcastResId == -1) {
            podcastResId = ResourceLookup.getId(this, "com.callara.Podcast38399");
        }
        // The saved track index is restored. If no playlist is held yet, onStart shows the track
        // once it fetches one.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38399_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The tint is applied after inflation so the controls exist to receive it.
        applyTint(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38399_activity_title);
    }

    int podcastResId = -1;

    /**
     * Reports file download progress for the displayed URI as text and, when the total size is
     * known, also as a progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String streamUri;
            String message;
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                streamUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (streamUri == null) {
                    return;
                }
                if (streamUri.length() <= 0) {
                    return;
                }
                if (streamUri.equals(getCurrentUri())) {
                    long downloadedSoFar = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows an x-of-y byte count. With an unknown
                    // total, only the bytes so far are shown and the bar is left as it was.
                    if (totalBytes > 0L) {
                        showStatus(TimeFormatter.formatProgress(context, downloadedSoFar, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through toProgressValue, so max and progress share
                        // one scale. The bar hides once progress reaches total.
                        int progress = TimeFormatter.toProgressValue(downloadedSoFar);
                        int total = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatus(TimeFormatter.formatBytes(context, downloadedSoFar,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                streamUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (streamUri == null) {
                    return;
                }
                if (streamUri.length() <= 0) {
                    return;
                }
                // A cancelled transfer of the displayed file hides the bar and refreshes the menu.
                if (streamUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                streamUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (streamUri == null) {
                    return;
                }
                if (streamUri.length() <= 0) {
                    return;
                }
                // An error with a message shows the message. Otherwise the generic ERROR label is
                // shown. The bar is hidden in both cases.
                if (streamUri.equals(getCurrentUri())) {
                    message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatus(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * When true, onCreateOptionsMenu shows share as an action. When false, the share item is
     * removed.
     */
    private boolean showShareItem = true;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Updates the seek bar once per second for the displayed track and reschedules itself only
     * while the service is playing. A pause, a stop, or seekBar set to null in onStop ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // While the service plays another track, the loop keeps running but leaves this
                // bar untouched.
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
