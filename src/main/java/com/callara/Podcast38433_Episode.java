/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * share, download, cancel or delete it. The activity binds to AudioService for playback and to
 * AudioCacheService for download state and saved positions. It also listens to local broadcasts
 * from both services and from the file downloader, and refreshes the status text, seek bar,
 * play/pause buttons and menu items. The fields playlist, currentTrack, audioService and
 * cacheService are shared by every callback. onStart binds the services and registers the
 * receivers, and onStop undoes both and nulls the service fields. Helpers therefore null-check the
 * services, because a service connection may finish after a click or a broadcast arrives.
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

public class Podcast38433_Episode extends AndromoActivity {
    /**
     * Gates every download action in the context and options menus. As a static field it holds one
     * value for all instances of this activity.
     */
    private static boolean downloadEnabled;

    /**
     * Shared helper that isParentReachable asks whether the parent screen can be navigated to.
     */
    private static AndromoActivity.NavigationHelper parentChecker =
            new AndromoActivity.NavigationHelper();

    /**
     * Reacts to cache broadcasts. Every action except LOADED carries the episode URI, and the
     * receiver compares that URI with getCurrentUrl so events for other episodes leave this screen
     * unchanged. It is registered in onStart and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            String sURI;

            // LOADED names a cache file rather than a URI. The menu is refreshed only for the two
            // files that cacheConnection selects and preloads, because download and delete
            // visibility depend on what those files say is cached.
            if ("com.callara.AudioCache.broadcast.LOADED".equals(sAction)) {
                String sFilename;

                sFilename = intent.getStringExtra("com.callara.extra.FILENAME");

                if (null != sFilename) {
                    if (sFilename.equals("audio_cache.dat") ||
                        sFilename.equals("Podcast38433_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(sAction)) {
                    // While a download runs, only the menu changes here. The byte counts and
                    // progress bar come from FileDownloaderReceiver's PROGRESS broadcasts.
                    sURI = intent.getStringExtra("com.callara.extra.FROM_URI");

                    if ((null != sURI) && (sURI.length() > 0) && sURI.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(sAction) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(sAction)) {
                sURI = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((null != sURI) && (sURI.length() > 0) && sURI.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Records DOWNLOADED together with the playback position when the audio
                    // service is playing or paused on this episode (-1 means none), so resuming
                    // after the download starts at the same spot.
                    if ((null != cacheService) && (null != playlist)) {
                        int nPosition;

                        // isCurrentPlaying is false when audioService is null, so the &&
                        // short-circuits before audioService is dereferenced. The position is then
                        // -1 and only the status is stored.
                        nPosition = (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                                ? audioService.getCurrentPosition() : -1;
                        if (-1 != nPosition) {
                            cacheService.setLevelWithStatus(sURI, nPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(sURI, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(sAction)) {
                sURI = intent.getStringExtra("com.callara.extra.FROM_URI");

                if ((null != sURI) && (sURI.length() > 0) && sURI.equals(getCurrentUrl())) {
                    // The "deleted" text stays for 4.5 seconds, then the runnable puts back the
                    // real state. It reads audioService and cacheService when it runs, not when it
                    // is posted, because onStop may have nulled them in between.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (null != handler) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Priority when restoring: a playing or paused service decides the
                                // label, and only otherwise does the cache status for the current
                                // URL. If both services are gone, only the menu is refreshed.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentUrl()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast38433_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(sAction)) {
                sURI = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((null != sURI) && (sURI.length() > 0) && sURI.equals(getCurrentUrl())) {
                    // A cancelled download shows the CANCELLED label, and the menu is refreshed so
                    // the download item can reappear and cancel can disappear.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(sAction)) {
                String sErrorMessage;

                sURI = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((null != sURI) && (sURI.length() > 0) && sURI.equals(getCurrentUrl())) {
                    // A non-empty message from the cache service is shown inside the error_message
                    // format. Without one, the generic ERROR label is used.
                    sErrorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if ((null != sErrorMessage) && (sErrorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, sErrorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(sAction)) {
                String sNewStatus;

                // STATUS_CHANGE carries the URI under the FILE extra, not FROM_URI, so it is read
                // from a different key than the other cache actions.
                sURI = intent.getStringExtra("com.callara.extra.FILE");
                if ((null != sURI) && (sURI.length() > 0) && sURI.equals(getCurrentUrl())) {
                    sNewStatus = intent.getStringExtra("com.callara.extra.STATUS");
                    if (null != sNewStatus) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // CacheState constant, so the sender must put the exact constant name in
                        // the STATUS extra.
                        CacheItem.CacheState  status = CacheItem.CacheState.valueOf(sNewStatus);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's broadcasts onto this screen. Most of them apply only when the broadcast
     * is about the track shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();

            if ("com.callara.broadcast.STATE_CHANGED".equals(sAction)) {
                String                  sNewState;
                CacheItem.CacheState    status;
                AudioItem               currentItem;
                int                     nPlayerType;

                sNewState = intent.getStringExtra("com.callara.extra.STATE");

                // Player type 2 is the value this activity stamps on its own playback, both in
                // startPlayback and on the bind intent in onStart. A missing extra reads as 0 and
                // is treated as another player.
                nPlayerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

                // only change display if this is ours
                if ((nPlayerType == 2) && (null != playlist) && (null != currentItem) &&
                    (playlist.getCurrentIndex() == currentTrack) && currentItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState  playbackState;
                    boolean                     bPlaying;

                    // The STATE extra must be a PlaybackState constant name. A null or unknown
                    // value makes valueOf throw.
                    playbackState = AudioService.PlaybackState.valueOf(sNewState);
                    bPlaying = (playbackState == AudioService.PlaybackState.Playing);

                    setPlayPauseVisibility(bPlaying);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        // resolveStatus prefers the cache's own status. For example, a cached file
                        // that starts playing keeps showing DOWNLOADED, and PLAYING is shown only
                        // when the cache reports NONE or is unbound.
                        status = resolveStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        status = CacheItem.CacheState.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        status = resolveStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (null != playlist) {
                            AudioItem currentTrackItem;
                            currentTrackItem = playlist.getItem(currentTrack);
                            if ((null != currentTrackItem) &&
                                    currentTrackItem.isRemote() &&
                                    ((null == cacheService) || !cacheService.isDownloaded(currentTrackItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                            return;
                        }

                        return;
                    } else {
                        return;
                    }

                    updateStatusText(status);

                    // Only a Playing state can change which track the service plays, so only then
                    // is the goto-current menu item re-evaluated.
                    if (AudioService.PlaybackState.valueOf(sNewState) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    // Another track or another player is active, so this screen shows no progress
                    // and offers play.
                    resetProgress();
                    setPlayPauseVisibility(false);
                    startBlinking();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(sAction)) {
                String sFilename;
                int nPosition;

                // POSITION_CHANGED identifies the file by URI, and isCurrentFile rejects null,
                // empty or other URIs.
                sFilename = intent.getStringExtra("com.callara.extra.FILE");

                if (isCurrentFile(sFilename)) {
                    nPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

                    if (null != getSeekBar()) {
                        // getSeekBar has just filled the seekBar field, so the field is safe to
                        // use directly. The position is in the seek bar's own scale, which
                        // loadTrack sets to duration * 1000.
                        seekBar.setProgress(nPosition);
                        setCurrentTime(TimeFormatter.formatTime(nPosition));
                    }

                    if (null != cacheService) {
                        // The position is also stored in the cache, which is where restoreProgress
                        // and updateSeekBar read it back when the screen reopens on this episode.
                        cacheService.setLevel(sFilename, nPosition);
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(sAction)) {
                // nothing to update for the now playing text
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(sAction)) {
                int nTrackIndex;
                // When the service moves on to another track of the playlist shown here, the
                // screen follows it. A broadcast for another playlist is ignored.
                nTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);

                if ((nTrackIndex != currentTrack) && isCurrentPlaylistPlaying()) {
                    loadTrack(nTrackIndex);
                }
            } else if ("com.callara.broadcast.ERROR".equals(sAction)) {
                // An error broadcast changes the label only while the audio service is bound.
                if (null != audioService) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Item ids 11 to 19 are the ones onCreateContextMenu adds. Cache actions use the bound
     * cacheService when present. Otherwise they send an intent that starts AudioCacheService with
     * the same request, so the action still works before binding completes. Cancel (13) has no
     * such fallback and does nothing while unbound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11:
                if (null != playlist) {
                    AudioItem   audioItem;

                    audioItem = playlist.getItem(currentTrack);
                    if (null != audioItem) {
                        PendingIntent   pi;
                        int             nRequestCode;

                        // A fresh request code gives each PendingIntent its own identity. Android
                        // treats PendingIntents with equal intents and equal request codes as the
                        // same one, so a fresh code keeps a later request from reusing an earlier
                        // pending intent.
                        nRequestCode = IdGenerator.nextId();
                        pi = Podcast38433.createPlayIntent(this, playlist, currentTrack, audioItem.title, nRequestCode);
                        if (null != cacheService) {
                            cacheService.startDownload(getCurrentUrl(), false, true, pi);
                        } else {
                            // The fallback intent carries the same autoplay request: AUTOPLAY true
                            // plus the PendingIntent to fire when the download finishes.
                            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pi);

                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (null != cacheService) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (null != cacheService) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 19:
                if (null != cacheService) {
                    cacheService.deleteDownload(getCurrentUrl());
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case 14:
                // "Stream" always streams, whatever the preference. "Play" (15) uses playMode,
                // which onStart reads from PodcastPreferences.
                startPlayback(PlayerType.STREAM);
                break;
            case 15:
                startPlayback(playMode);
                break;
            case 16:
                // Pausing is sent only when the service holds this playlist and this exact track,
                // so a long-press on one episode cannot pause another.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 and stores 0 as the saved position of the
                // service's current item. The local seek bar is reset only if that item is the one
                // shown here. This mirrors R.id.rewind in onOptionsItemSelected.
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if ((null != cacheService) && (null != playlist)) {
                        AudioItem playingItem = playlist.getCurrentItem();

                        if (null != playingItem) {
                            cacheService.setLevel(playingItem.uri, 0);
                        }
                    }

                    if ((null != getSeekBar()) && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base activity runs first. findViewById calls below depend on the content view being
        // in place.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38433_activity_title);

        // The episode controls layout is inflated into the music_controls placeholder. With
        // inflated id NO_ID the inflated root keeps the id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they live in
        // episode_controls. Registering them for a context menu makes a long-press open the menu
        // built in onCreateContextMenu.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (null == buttonsView) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (null != buttonsView) {
            registerForContextMenu(buttonsView);
        }

        if (accentIndex == -1) {
            // The accent index is resolved once, and loadTrack reads it when building its screen
            // name.
            accentIndex = ResourceLookup.getId(this, "com.callara.Podcast38433");
        }
        if (null != savedInstanceState) {
            // The "Track" key is written by onSaveInstanceState. onStart passes the restored index
            // to loadTrack once it has fetched the playlist.
            currentTrack = savedInstanceState.getInt("Track");

            if ((null != playlist) && (currentTrack != -1)) {
                loadTrack(currentTrack);
            }
        }

        if ((null != playlist) && (currentTrack == -1)) {
            Intent intent = getIntent();

            if (null != intent) {
                int nIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast38433_PlaylistManager.getLastPlaylist();

                loadTrack(nIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Specify device hardware buttons control media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no palette color yet, so controls take the toolbar theme's text color until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (null == menu) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((null != cacheService) && (null != playlist)) {
            AudioItem currentTrackItem = playlist.getItem(currentTrack);
            CacheItem.CacheState status;
            boolean bStream;

            // This branch covers a remote episode that is not yet downloaded. It can offer
            // download, cancel, stream, pause and stop, but never play (15).
            if ((null != currentTrackItem) && currentTrackItem.isRemote() && !cacheService.isDownloaded(getCurrentUrl())) {
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12,
                            R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                bStream = true;

                if (null != cacheService) {
                    status = cacheService.getStatus(getCurrentUrl());
                    // Stream is hidden when the cache already shows the episode streaming,
                    // downloading, downloaded, playing or paused. For example, a paused stream
                    // offers pause or stop, not stream.
                    if ((status == CacheItem.CacheState.STREAMING) ||
                            (status == CacheItem.CacheState.DOWNLOADING) ||
                            (status == CacheItem.CacheState.DOWNLOADED) ||
                            (status == CacheItem.CacheState.PLAYING) ||
                            (status == CacheItem.CacheState.PAUSED)) {
                        bStream = false;
                    }
                }

                if (bStream) {
                    addMenuItemIfMissing(menu, 14,
                            R.string.audio_context_menu_stream);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else if (null == audioService) {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15,
                            R.string.audio_context_menu_play);
                }
            } else {
                // For a local or downloaded episode, one item is offered per state. Playing this
                // track gives pause and stop, paused gives play and stop, and anything else gives
                // play only.
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the seek bar has moved past 0.
            if ((null != seekBar) && (seekBar.getProgress() > 0)) {
                addMenuItemIfMissing(menu, 18,
                        R.string.audio_context_menu_rewind);
            }

            if (cacheService.isDownloaded(getCurrentUrl())) {
                addMenuItemIfMissing(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // References to the items are kept so that onPrepareOptionsMenu and updateMenuItems can
        // toggle their visibility later without looking them up again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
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
        // The ad slot is loaded a second time when the base activity signals a delayed ad load.
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before the activity is torn down, so its runnable no longer
        // touches the time view.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (null != intent) {
            // The activity is reused for a new episode. The new intent is stored so that a later
            // getIntent in onStart reads it.
            setIntent(intent);

            Playlist latest = Podcast38433_PlaylistManager.getLastPlaylist();
            if (null != latest) {
                playlist = latest;
            }

            int nIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX reads as -1, and the currently shown track is then kept.
            if (-1 != nIndex) {
                loadTrack(nIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind logic as context item 18.
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if ((null != cacheService) && (null != playlist)) {
                        AudioItem playingItem = playlist.getCurrentItem();

                        if (null != playingItem) {
                            cacheService.setLevel(playingItem.uri, 0);
                        }
                    }

                    if ((null != getSeekBar()) && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                // Jumps the screen to the track the playlist marks as current. A Toast explains
                // when there is no current track or no playlist.
                if (null != playlist) {
                    int nCurrentTrack = playlist.getCurrentIndex();
                    if (-1 != nCurrentTrack) {
                        loadTrack(nCurrentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // The shared text is "Title (author, subtitle, date) uri". Parts that are missing
                // or empty are left out with their commas. For example, title "Ep 5", artist
                // "Ann", no album and a parseable date give "Ep 5 (Ann, <short date>) <uri>".
                // Without a playlist the activity title is shared, and with a playlist but no item
                // the text is empty.
                String sTitle = "";
                Date postDate;

                sTitle = getTitle().toString();

                if (null != playlist) {
                    AudioItem currentItem;

                    currentItem = playlist.getItem(currentTrack);
                    if (null != currentItem) {
                        String sAuthor;
                        String sSubtitle;
                        String sDate;

                        sTitle = currentItem.title;

                        sAuthor = currentItem.artist;
                        sSubtitle = currentItem.album;
                        sDate = currentItem.date;

                        boolean bAuthor;
                        boolean bSubtitle;
                        boolean bDate;

                        bAuthor = (null != sAuthor) && (sAuthor.length() > 0);
                        bSubtitle = (null != sSubtitle) && (sSubtitle.length() > 0);
                        bDate = (null != sDate) && (sDate.length() > 0);

                        if (bAuthor || bSubtitle || bDate) {
                            sTitle += " (";
                            if (bAuthor) {
                                sTitle += sAuthor;
                                if (bSubtitle) {
                                    sTitle += ", " + sSubtitle;
                                }
                                if (bDate) {
                                    // A date DateParser cannot parse is left out.
                                    // FORMAT_ABBREV_ALL produces a short month and weekday form.
                                    postDate = DateParser.parse(sDate);
                                    if (null != postDate) {
                                        sTitle += ", " +
                                                DateUtils.formatDateTime(this, postDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (bSubtitle) {
                                sTitle += sSubtitle;

                                if (bDate) {
                                    postDate = DateParser.parse(sDate);
                                    if (null != postDate) {
                                        sTitle += ", " +
                                                DateUtils.formatDateTime(this, postDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (bDate) {
                                postDate = DateParser.parse(sDate);

                                if (null != postDate) {
                                    sTitle += DateUtils.formatDateTime(this, postDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            sTitle += ")";
                        }

                        sTitle += " ";
                        sTitle += currentItem.uri;
                    } else {
                        sTitle = "";
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text goes into the listening_to format string and then into a
                // plain-text ACTION_SEND chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sTitle));
                startActivity(intent);
                break;
            case R.id.download:
                if (null != cacheService) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (null != cacheService) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (null != cacheService) {
                    cacheService.deleteDownload(getCurrentUrl());
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto-current item shows only when the service holds this playlist, the playlist has
        // a current index, and that index differs from the shown track. For example, playing 3
        // while showing 5 shows it, and showing 3 hides it.
        if (null != gotoCurrentTrackItem) {
            if ((null != playlist) && (null != audioService)) {
                boolean bIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int nCurrentTrack = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(bIsCurrentPlaylist && (-1 != nCurrentTrack) &&
                        (nCurrentTrack != currentTrack));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download and cancel are visible only for a remote episode that is not yet downloaded.
        // Download also needs canDownload, and cancel needs a QUEUED or DOWNLOADING state. Delete
        // depends only on the downloaded state.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            boolean bDownloadsAllowed;
            AudioItem currentTrackItem;

            bDownloadsAllowed = false;
            currentTrackItem = playlist.getItem(currentTrack);
            // The download and cancel items are visible only for a remote item that is not cached;
            // delete only for a cached one.
            if ((null != currentTrackItem) && currentTrackItem.isRemote() && !cacheService.isDownloaded(getCurrentUrl())) {
                bDownloadsAllowed = true;
            }

            if (null != downloadItem) {
                downloadItem.setVisible(bDownloadsAllowed && canDownload(getCurrentUrl()));
            }
            if (null != cancelDownloadItem) {
                cancelDownloadItem.setVisible(bDownloadsAllowed && isQueuedOrDownloading(getCurrentUrl()));
            }
            if (null != deleteItem) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentUrl()));
            }
        } else {
            // Without the download flag, a cache service and a playlist, all three download items
            // are hidden.
            if (null != downloadItem) {
                downloadItem.setVisible(false);
            }
            if (null != cancelDownloadItem) {
                cancelDownloadItem.setVisible(false);
            }
            if (null != deleteItem) {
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate so that a recreated activity returns to the same track.
        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager when this instance has none. A restored or
        // already chosen track takes precedence over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast38433_PlaylistManager.getLastPlaylist();
        }

        if (null != playlist) {
            if (this.currentTrack != -1) {
                loadTrack(this.currentTrack);
            }
            else {
                Intent intent = getIntent();

                if (null != intent) {
                    int nIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (-1 != nIndex) {
                        loadTrack(nIndex);
                    }
                }
            }
        }

        // The play mode is re-read on every start, so a preference change takes effect when the
        // user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioBindRequested) {
            // The request flag is set before bindService, so a second onStart before
            // onServiceConnected does not bind twice. The PLAYER_TYPE extra tags the connection as
            // this activity's player type 2.
            audioBindRequested = true;
            Intent intent = new Intent("com.callara.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running on its own after onStop
            // unbinds.
            startService(intent);

            // The service was started just before, so the binding is not the only thing keeping
            // it alive.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)){
            // When the binding survived, the same two cache files are selected again, exactly as
            // cacheConnection does on a fresh connection.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38433_cache.dat");
        }

        // Each receiver is registered only if onStop has not left one behind. onStop nulls the
        // fields, so every start registers a fresh set.
        if (null == audioReceiver) {
            IntentFilter    filter;

            filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (null == downloadReceiver) {
            IntentFilter    filter;

            filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (null != downloadReceiver) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (null == cacheReceiver) {
            IntentFilter filter;

            filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (null != cacheReceiver) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Once the service is bound, this pulls the position and duration from the service, or
        // else from the cache.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved while cacheService still points at the bound service, because it is
        // nulled a few lines below.
        AudioCacheService.saveCache(this, cacheService);

        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            // The service fields are nulled so that any late broadcast, posted runnable or
            // progress tick sees no service and does nothing.
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (null != audioReceiver) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != downloadReceiver) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (null != cacheReceiver) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped and looked up again lazily by getSeekBar, updateSeekBar,
        // setStatusText and updateStatusText.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlSwatchColor) {
        // -1 means the palette produced no color, and the control and header backgrounds are then
        // left alone.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout;

            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (null != layout) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        // A -1 control color makes applyToolbarColor fall back to the toolbar theme's text color.
        applyToolbarColor(controlSwatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


    private SeekBar getSeekBar() {
        // The seek bar is looked up once and cached. Callers test the return value, then use the
        // seekBar field directly.
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private CacheItem.CacheState resolveStatus(String uri, CacheItem.CacheState fallback) {
        // Returns the cache's status for the URI unless it is NONE or the cache is unbound, and
        // otherwise returns the fallback. Example: a cache status of STREAMING gives STREAMING,
        // and NONE with fallback STOPPED gives STOPPED.
        CacheItem.CacheState    status = CacheItem.CacheState.NONE;

        if (null != cacheService) {
            status = cacheService.getStatus(uri);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = fallback;
        }

        return status;
    }

    private void applyToolbarColor(int controlSwatchColor) {
        // no control color given: derive it from the toolbar theme
        if (controlSwatchColor == -1) {
            // If the theme has no toolbar_theme attribute (id 0), controlColor keeps its previous
            // value, which is 0xDFFFFFFF until something sets it.
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0) {
                int themeSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                this.controlColor = themeSwatchColor;
            }

        } else {
            this.controlColor = controlSwatchColor;
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView) {
            // SRC_IN keeps each icon's shape and replaces its color with controlColor.
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (null != textView) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (null != textView) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (null != textView) {
            textView.setTextColor(controlColor);
        }
    }

    private void startAudioService(Intent intent) {
        // The service is started before binding, so playback goes on after unbinding. Binding only
        // happens when not yet bound, because audioConnection's onServiceConnected already calls
        // updateSeekBar.
        startService(intent);

        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private static void addMenuItemIfMissing(ContextMenu menu, int nItemId, int nTitleId) {
        MenuItem menuItem;

        // Prevents a duplicate entry when the same id would be added twice during one menu build.
        // The item is added with no group and no ordering.
        menuItem = menu.findItem(nItemId);
        if (null == menuItem) {
            menu.add(Menu.NONE, nItemId,
                    Menu.NONE, nTitleId);
        }
    }


    private void updateStatusText(CacheItem.CacheState status) {
        if (null == statusView) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (null != statusView) {
            // STOPPED and READY show an empty status line. Every other state shows its own label
            // from getLabel.
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusView.setText("");
            } else {
                String sStatus;
                sStatus = status.getLabel(this);
                statusView.setText(sStatus);
            }
        }
    }

    private void startPlayback(PlayerType mode) {
        // Nothing happens for an invalid track index. When bound, the service gets this playlist,
        // player type 2 and the active flag, so its later broadcasts pass AudioServiceReceiver's
        // "ours" check.
        if ((null != playlist) && playlist.isValidIndex(currentTrack)) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(currentTrack);
            if (null != item) {
                // The playback intent starts at the seek bar's position, and that position is
                // saved in the cache first, so pausing or leaving can resume from the same place.
                if (item.isLocalFile() || item.isAsset()) {
                    // local media plays directly without the cache
                    Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    int nPosition = getSeekPosition();
                    intent.putExtra("com.callara.extra.SEEK_TO", nPosition);
                    if (null != cacheService) {
                        cacheService.setLevel(item.uri, nPosition);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!item.isAsset() && item.isRemote()) {
                    if (null != cacheService) {
                        // A downloaded remote episode is played from the cache. The label is
                        // STREAMING only if the service is already streaming this same file, and
                        // otherwise PLAYING.
                        if (cacheService.isDownloaded(item.uri)) {
                            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int nPosition = getSeekPosition();
                            intent.putExtra("com.callara.extra.SEEK_TO", nPosition);
                            cacheService.setLevel(item.uri, nPosition);
                            updateStatusText(((null != audioService)
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming())
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(intent);
                        } else if (mode == PlayerType.STREAM) {
                            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int nPosition = getSeekPosition();
                            intent.putExtra("com.callara.extra.SEEK_TO", nPosition);
                            cacheService.setLevel(item.uri, nPosition);
                            updateStatusText(((null != audioService)
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingCachedFile())
                                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAudioService(intent);
                        } else if (canDownload(item.uri)) {
                            String sUrl = item.uri;
                            if ((null != sUrl) && (sUrl.length() > 0)) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setLevel(item.uri, getSeekPosition());
                                    if (!cacheService.download(sUrl, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // A remote episode needs the cache service even for streaming, because the
                        // saved position and status are kept there.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void setPlayPauseVisibility(boolean bPlaying) {
        boolean bHidePlay;
        boolean bHidePause;

        // Exactly one of play or pause is visible, and a click on the container does the same
        // thing as the visible button. Example: bPlaying true hides play, shows pause, and makes a
        // container click pause.
        bHidePlay = bPlaying;
        bHidePause = !bPlaying;

        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null == buttonsView) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (null != buttonsView) {
            buttonsView.setOnClickListener(bPlaying ? pauseClickListener : playClickListener);
        }
        if (null != playButton) {
            playButton.setVisibility(bHidePlay ? View.GONE : View.VISIBLE);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(bHidePause ? View.GONE : View.VISIBLE);
        }
    }

    private boolean canDownload(String uri) {
        // A download can start only with a bound cache and a status other than QUEUED,
        // DOWNLOADING, DOWNLOADED or PLAYING. NONE, CANCELLED, ERROR, PAUSED or STREAMING allow
        // one.
        CacheItem.CacheState    status;

        if (null == cacheService) {
            return false;
        }

        status = cacheService.getStatus(uri);

        return (status != CacheItem.CacheState.QUEUED) &&
                (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) &&
                (status != CacheItem.CacheState.PLAYING);
    }

    private void loadTrack(int nIndex) {
        // An index with no item, such as -1, leaves the screen and currentTrack unchanged.
        // currentTrack is set first because getCurrentUrl and every helper called below read it.
        if (null != playlist) {
            AudioItem item;
            item = playlist.getItem(nIndex);
            if (null != item) {
                currentTrack = nIndex;

                String title = item.title;
                String description = item.description;
                String name = "";

                if ((null != item.date) && (item.date.length() > 0)) {
                    Date dt = DateParser.parse(item.date);
                    Date now = new Date();
                    if (null != dt) {
                        // A parseable date becomes a relative span with minute resolution and
                        // abbreviated units, for example "2 hours ago" or an abbreviated month for
                        // older dates. An unparseable date is shown as the raw string.
                        name = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        name = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (null != textView) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if (currentTrack != -1) {
                    String trackDisplay = "";
                    if (null != playlist) {
                        // The track line is 1-based. Index 4 in a 10-item playlist shows "5 of
                        // 10".
                        trackDisplay = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    }
                    if (null != textView) {
                        textView.setText(trackDisplay);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if ((null != name) && (name.length() > 0)) {
                    if (null != textView) {
                        textView.setText(name);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (null != textView) {
                    textView.setText(((null == description) ? getString(R.string.no_description) : description));
                }

                String artist;

                TextView headingView = (TextView) findViewById(R.id.artist_heading);

                View lineView = findViewById(R.id.artist_line);

                artist = "";

                textView = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (null != headingView) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (null != textView) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != headingView) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                updateStatus(item.uri);

                // The download progress bar stays only while the cache reports DOWNLOADING, so
                // switching episodes hides a bar that belongs to another download.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                if (item.duration > 0) {
                    // The seek bar is scaled to duration * 1000. A duration of 90 gives a max of
                    // 90000. A duration of 0 leaves the previous max and total time untouched.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The saved position is applied after the max is set, so setProgress is not
                // clamped by the previous track's scale.
                restoreProgress(item.uri);

                updateGotoCurrentItem();
                updateMenuItems();
                // Buttons, blinking and status are aligned with the service when it is already
                // handling this track.
                syncWithService();
                getActivityTitleForAnalytics();

                String sGAScreenName = "Podcast (" + ResourceLookup.getName(this, accentIndex) + ")";

            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the bound service holds this same playlist, whether it is playing, paused
        // or stopped.
        return (null != audioService) && (null != playlist) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String uri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;

        if (null == cacheService) {
            return false;
        }

        status = cacheService.getStatus(uri);

        // Only DOWNLOADING counts here. A QUEUED item is false, unlike in isQueuedOrDownloading.
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, not the service's track index.
        return (null != playlist) && (playlist.getCurrentIndex() == currentTrack);
    }

    private boolean isQueuedOrDownloading(String uri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;

        if (null == cacheService) {
            return false;
        }

        status = cacheService.getStatus(uri);

        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    private  boolean isCurrentPlaying() {
        // The service must hold this playlist and have the shown track as its current index.
        // Paused or stopped still count.
        return (null != audioService) && (null != playlist) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == currentTrack);
    }

    private  boolean isCurrentFile(String filename) {
        // getCurrentUrl returns "" when nothing is loaded, and the empty check keeps "" from ever
        // matching.
        return (null != filename) && (filename.length() > 0) && (filename.equals(getCurrentUrl()));
    }

    private CacheItem.CacheState getCacheStatus(String uri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;

        if (null != cacheService) {
            status = cacheService.getStatus(uri);
        }

        return status;
    }

    private void pausePlayback() {
        if (null != audioService) {
            if ((null != playlist) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                    && (audioService.currentTrackIndex == currentTrack)) {
                Intent intent;

                if (null != cacheService) {
                    // The cache is marked PAUSED before the pause intent goes out, so status
                    // lookups made meanwhile already read PAUSED.
                    cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }

                intent = new Intent("com.callara.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns the current position that the audio is seeked to.
     *
     * @return The current position.
     */
    private int getSeekPosition() {
        // Without a seek bar the position is 0, so playback starts from the beginning.
        if (null != getSeekBar()) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void setStatusText(String sText) {
        if (null == statusView) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (null != statusView) {
            statusView.setText(sText);
        }
    }

    private String getCurrentUrl() {
        String sUri;

        // An empty string, not null, so callers can call equals on the result. Incoming URIs are
        // null- and empty-checked before they are compared with it.
        sUri = "";
        if (null != playlist) {
            AudioItem currentItem;
            currentItem = playlist.getItem(currentTrack);
            if (null != currentItem) {
                sUri = currentItem.uri;
            }
        }
        return sUri;
    }

    private void updateStatus(String uri) {
        CacheItem.CacheState status;

        // Without a bound cache the status text is left as it is.
        if (null != cacheService) {
            status = cacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    private void hideDownloadProgress () {
        if (null == downloadProgress) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (null != downloadProgress) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreProgress(String filename) {
        int nPosition;

        nPosition = 0;
        if (null != cacheService) {
            // Only a positive saved position is shown. 0, or no cache, resets the bar and the
            // "0:00" label, so the previous episode's position is not left behind.
            nPosition = cacheService.getPosition(filename);
        }
        // Only a positive saved position is applied. Zero resets the display to "0:00".
        if ((nPosition > 0) && (null != getSeekBar())) {
            seekBar.setProgress(nPosition);
            setCurrentTime(TimeFormatter.formatTime(nPosition));
        } else if (null != getSeekBar()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
        }
    }

    private void updateGotoCurrentItem() {
        if (null != gotoCurrentTrackItem) {
            boolean bIsVisible;

            // The menu is invalidated only when the visibility actually flips, which limits
            // redraws. Example: it is hidden while showing track 5 and the service switches to
            // track 3 of this playlist, so it becomes visible.
            bIsVisible = gotoCurrentTrackItem.isVisible();

            if (bIsVisible && ((null == audioService) || (-1 == currentTrack)
                    || (!isCurrentPlaylistPlaying()) || isCurrentTrack())) {
                bIsVisible = false;
                gotoCurrentTrackItem.setVisible(bIsVisible);
                supportInvalidateOptionsMenu();
            } else if (!bIsVisible && (audioService != null) && (currentTrack != -1) &&
                        (isCurrentPlaylistPlaying()) && !isCurrentTrack()) {
                bIsVisible = true;
                gotoCurrentTrackItem.setVisible(bIsVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String sTotalTime) {
        if (null == timeTotalView) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (null != timeTotalView) {
            timeTotalView.setText(sTotalTime);
        }
    }

    private void updateMenuItems() {
        // The desired visibility of the three download items is compared with the current one, and
        // each item is changed only if it differs. One supportInvalidateOptionsMenu follows if
        // anything changed, and onPrepareOptionsMenu then recomputes visibility with its own
        // rules.
        boolean bInvalidate;

        bInvalidate = false;

        if ((cacheService != null) && (null != playlist)) {
            boolean bDownloadsAllowed;
            AudioItem currentTrackItem;
            String sURI;


            sURI = getCurrentUrl();

            bDownloadsAllowed = false;
            currentTrackItem = playlist.getItem(currentTrack);
            if ((null != currentTrackItem) && currentTrackItem.isRemote() && !cacheService.isDownloaded(getCurrentUrl())) {
                bDownloadsAllowed = true;
            }

            boolean bValue;

            if (null != downloadItem) {
                bValue = downloadItem.isVisible();
                if (bValue != (bDownloadsAllowed && canDownload(sURI))) {
                    bValue = bDownloadsAllowed && canDownload(sURI);
                    downloadItem.setVisible(bValue);
                    bInvalidate = true;
                }
            }

            if (null != cancelDownloadItem) {
                bValue = cancelDownloadItem.isVisible();
                // Here cancel needs DOWNLOADING exactly, and a queued download does not count.
                if (bValue != (bDownloadsAllowed && isDownloading(sURI))) {
                    bValue = bDownloadsAllowed && isDownloading(sURI);
                    cancelDownloadItem.setVisible(bValue);
                    bInvalidate = true;
                }
            }

            if (null != deleteItem) {
                bValue = deleteItem.isVisible();
                if (bValue != cacheService.isDownloaded(getCurrentUrl())) {
                    bValue = cacheService.isDownloaded(getCurrentUrl());
                    deleteItem.setVisible(bValue);
                    bInvalidate = true;
                }
            }
        } else {
            // Without a cache service or a playlist, every download item that is visible is
            // hidden.
            if ((null != downloadItem) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                bInvalidate = true;
            }

            if ((null != cancelDownloadItem) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                bInvalidate = true;
            }

            if ((null != deleteItem) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                bInvalidate = true;
            }
        }

        if (bInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String sTime) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(sTime);
        }
    }

    private void syncWithService() {
        // Applied when a track is loaded, because a service that is already playing sends no new
        // state broadcast. Without a bound service, nothing changes.
        if (null != audioService) {
            // Another track's state is not shown for this one (startBlinking stops the blink).
            if (!isCurrentPlaying()) {
                setPlayPauseVisibility(false);
                startBlinking();
                return;
            }
            // Pause shows only while the service is actually playing. A prepared but paused track
            // shows play.
            setPlayPauseVisibility(audioService.isPlaying());

            AudioService.PlaybackState playbackState;
           playbackState = audioService.getPlaybackState();

            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                // Status labels follow the same rules as AudioServiceReceiver's STATE_CHANGED
                // handling, so the screen looks the same whether the state came from a broadcast
                // or from this check.
                updateStatusText(resolveStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                updateStatusText(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                updateStatusText(resolveStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (null != playlist) {
                    // show buffering unless the item is already cached
                    AudioItem item;

                    item = playlist.getItem(currentTrack);
                    if ((null != item) && item.isRemote()) {
                        // A remote item already in the cache plays without network buffering, so
                        // the "buffering" text is skipped for it.
                        if ((null == cacheService) || !cacheService.isDownloaded(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }

                    return;
                }
            } else {
                return;
            }


        }
    }

    private void resetProgress() {
        // Looks the seek bar up if needed, then zeroes both the bar and the elapsed-time label.
        if (null == seekBar) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (null != seekBar) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Update the seek bar position of the playback progress SeekBar component.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop clears the field. Nothing
        // happens until the service is bound.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((null != seekBar) && (null != audioService)) {
            boolean bCurrentPlaylist = (null != playlist) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean bCurrentFile = bCurrentPlaylist && (audioService.currentTrackIndex == currentTrack);

            // Service values are used only when the service is prepared on this exact track. Its
            // duration becomes the max, so the units match the positions the service reports.
            if (audioService.isPrepared() && bCurrentFile) {
                int nTotal;

                seekBar.setMax(audioService.getDuration());

                int nPosition;
                nPosition = audioService.getCurrentPosition();
                if (nPosition > 0) {
                    seekBar.setProgress(nPosition);
                    setCurrentTime(TimeFormatter.formatTime(nPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                nTotal = audioService.getDuration();
                setTotalTime(nTotal > 0 ? TimeFormatter.formatTime(nTotal) : "0:00");

                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is scheduled one second out, and it keeps
                    // rescheduling itself as long as playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem   item;
                int         nPosition;

                item = null;
                if (null != playlist) {
                    item = playlist.getItem(this.currentTrack);
                }

                // Otherwise the position saved in the cache is shown. With no cache or no item the
                // bar goes to 0, but the time label is not changed.
                if ((null != cacheService) && (null != item)) {
                    nPosition = cacheService.getPosition(item.uri);
                    if (nPosition > 0) {
                        seekBar.setProgress(nPosition);
                        setCurrentTime(TimeFormatter.formatTime(nPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here. The service seeks only when it is on this track.
                    // The new position is always saved in the cache, so a drag on a track that is
                    // not playing sets where it will start. Example: dragging to 60000 while
                    // another track plays only saves 60000.
                    if (fromUser && (null != audioService)) {
                        boolean bCurrentPlaylist = (null != playlist) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean bCurrentFile = bCurrentPlaylist && (audioService.currentTrackIndex == currentTrack);

                        if (bCurrentFile) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (null != cacheService) {
                            cacheService.setLevel(getCurrentUrl(), progress);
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

            // Pause shows only when the service is playing this screen's track.
            setPlayPauseVisibility(audioService.isPlaying() && bCurrentFile);
        }
    }

    /**
     * Shows download progress for the displayed episode from the downloader's broadcasts. Its
     * DOWNLOADED action is not handled here, because the cache's DOWNLOADED broadcast updates the
     * screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            String sURI;

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(sAction)) {
                sURI = intent.getStringExtra("com.callara.extra.FROM_URI");

                if ((null != sURI) && (sURI.length() > 0) && sURI.equals(getCurrentUrl())) {
                    long nProgress;
                    long nSize;

                    nProgress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    nSize = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

                    // A total of 0 means the size is unknown, so only the byte count is shown.
                    // With a known total, both longs go through toProgressValue for the int-based
                    // ProgressBar. The bar hides once the progress reaches the total.
                    if (nSize > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, nProgress, nSize,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        if (null == downloadProgress) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (null != downloadProgress) {
                            downloadProgress.setMax(TimeFormatter.toProgressValue(nSize));
                            downloadProgress.setProgress(TimeFormatter.toProgressValue(nProgress));
                            downloadProgress.setVisibility(TimeFormatter.toProgressValue(nProgress)
                                    < TimeFormatter.toProgressValue(nSize) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, nProgress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(sAction)) {
                sURI = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((null != sURI) && (sURI.length() > 0) && sURI.equals(getCurrentUrl())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(sAction)) {
                sURI = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((null != sURI) && (sURI.length() > 0) && sURI.equals(getCurrentUrl())) {
                    String sError;

                    sError = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if ((null != sError) && (sError.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, sError));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    // On cancel or error the progress bar is hidden, and the menu is refreshed so
                    // the download item can come back.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }

        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Pausing ignores clicks when the service is not on this track.
            pausePlayback();
        }
    }

    final class PlayClickListener implements  View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays using the mode chosen in preferences, read in onStart.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private int toolbarSwatchColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Set to true by cacheConnection. The requested flag is set in onStart just before binding, so
     * a bind still in flight is not repeated. onStop clears both.
     */
    private boolean cacheBound, cacheBindRequested;
    private AudioCacheService cacheService;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ProgressBar downloadProgress;
    private TextView statusView;

    /**
     * Both the goto item and the three download items are null until onCreateOptionsMenu runs, and
     * each user null-checks them.
     */
    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Same pattern as the cache flags, for the audio service connection.
     */
    private boolean audioServiceBound, audioBindRequested;
    private AudioService audioService;

    /**
     * This may be replaced by the service's own instance when both describe the same playlist, so
     * that the current index and state are shared with the service.
     */
    private Playlist playlist;

    int accentIndex = -1;

    private boolean showShareItem = true;

    /**
     * -1 means no track is shown yet. It is also the value onCreate and onStart test before
     * choosing a track.
     */
    private int currentTrack = -1;

    /**
     * The default is STREAM, and onStart overwrites it from PodcastPreferences.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * This color is used until applyToolbarColor finds a theme text color or receives a palette
     * color.
     */
    private int controlColor = 0xDFFFFFFF;

    /**
     * Created with the activity, so the delayed runnables posted by the DELETED handler run on the
     * activity's thread.
     */
    private final Handler handler = new Handler();

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, and the result is
            // null-checked before use.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (null != cacheService) {
                // Selects this app's shared cache file and preloads the podcast's own cache file.
                // Their LOADED broadcasts make AudioCacheServiceReceiver refresh the menu.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38433_cache.dat");

                if (null != playlist) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (null != item) {
                        updateStatus(item.uri);
                        // The cached position is restored only when the service is not on this
                        // track. When it is, updateSeekBar shows the service's live position.
                        if ((null == audioService) || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                (audioService.currentTrackIndex != currentTrack)) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A null service reference leaves the bound flag false, so a later onStart requests a
            // new binding.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;
            updateSeekBar();


            if (null != playlist) {
                Playlist remotePlaylist;

                remotePlaylist = audioService.getPlaylist();

                // The playlists are reconciled. If the service holds the same playlist, its
                // instance is adopted. If it holds a different one but is idle, this playlist is
                // pushed without playing. If it holds none, this playlist is pushed.
                if ((null != remotePlaylist) && (remotePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(remotePlaylist)) {
                        playlist = remotePlaylist;
                    } else if ((remotePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                            (remotePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                            (remotePlaylist.playbackState != AudioService.PlaybackState.Paused)){
                        // playlist state -- update service but don't play
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // When the service is paused on this track, this calls stopBlinking, the same call
                // the Paused broadcast makes.
                if ((audioService != null) && (playlist.getCurrentIndex() == currentTrack) &&
                        (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem item = playlist.getCurrentItem();
                    if ((null != item) && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }

            } else {
                Playlist remotePlaylist;
                remotePlaylist = audioService.getPlaylist();

                if ((null != remotePlaylist) && (remotePlaylist.size() > 0)) {
                    // With no playlist on screen, the service's playlist is adopted only if it
                    // came from player type 2 and names this activity's class, fully or by
                    // fragment. Its current index is then loaded.
                    if ((audioService.getPlayerType() == 2)) {
                        // only adopt the service's playlist if it belongs to this activity
                        String sName = getClass().getName();
                        if (sName.equals(remotePlaylist.activityClassName) || sName.contains(remotePlaylist.classNameFragment)) {
                            playlist = remotePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

        }

        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, every check that needs audioService skips its work until a new
            // binding connects.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. Nothing happens until
     * timeCurrentView has been looked up through setCurrentTime.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible;
    /**
     * Starts the blink timer. The paused state calls this, so the elapsed time flashes while
     * paused.
     */
    private void stopBlinking() {
        if (null != blinker) {
            blinker.start();
        }
    }

    /**
     * Stops the blink timer and leaves the elapsed time visible. It does nothing before
     * timeCurrentView has been looked up.
     */
    private void startBlinking() {
        if ((null != blinker) && (null != timeCurrentView)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Each tick copies the service position onto the seek bar when the service is on this
        // track, and reschedules only while playing. A paused service gets one final update, and a
        // null service or seek bar after onStop ends the loop.
        public void run() {
            if ((null != seekBar) && (null != audioService)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean bCurrentPlaylist = (null != playlist) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean bCurrentFile = bCurrentPlaylist && (audioService.currentTrackIndex == currentTrack);

                    if (bCurrentFile) {
                        int nPosition;
                        nPosition = audioService.getCurrentPosition();
                        if (nPosition > 0) {
                            seekBar.setProgress(nPosition);
                            setCurrentTime(TimeFormatter.formatTime(nPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38433_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is checked by parentChecker against the "material" variant.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array, so changing them needs no code change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
