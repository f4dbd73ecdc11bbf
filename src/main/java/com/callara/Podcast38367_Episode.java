/*
 * Shows one podcast episode from a shared, already loaded playlist and lets the user play, pause,
 * seek, stream, download, cancel or delete it. Two services are used: an audio playback service
 * and an audio cache service. onStart binds to both and registers three local broadcast receivers,
 * and onStop saves the cache, unbinds and unregisters them. Many decisions compare the shown
 * trackIndex with the playback service's playlist and current track index, which tells whether the
 * shown episode is the one in the player. Commands go straight to a bound service when one is
 * connected, and otherwise as startService intents.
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

public class Podcast38367_Episode extends AndromoActivity {
    /**
     * Shared by every instance of this screen and used only by isParentReachable to check the
     * "material" parent route.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set on the pause button, and on buttonsView by updatePlayPauseButtons while this episode is
     * playing. pausePlayback itself ignores clicks unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts playback using the mode that onStart last read from the preferences.
     * updatePlayPauseButtons sets it on buttonsView while the episode is not playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ResourceLookup when it is still -1.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. showTrack assigns it only
     * when the playlist has an item at the index. onSaveInstanceState saves it under "Track" so it
     * survives recreation.
     */
    private int trackIndex = -1;

    private boolean showShareAction = true;

    /**
     * Starts as STREAM and is replaced in each onStart by the preference value. Both the play
     * button and context item 15 read it; item 14 always streams.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Set in onCreate and used to register receivers in onStart and unregister them in onStop, so
     * the receivers only get in-process broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These view references are looked up lazily on first use. onStop clears seekBar and
     * statusText so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private ProgressBar downloadProgress;
    private TextView statusText;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The playlist this screen shows. It comes from the playlist manager's loaded playlist, or is
     * replaced by the playback service's own instance when the service reports the same playlist.
     */
    private Playlist playlist;
    /**
     * References to the bound services; null until the matching ServiceConnection callback fires
     * and again after onStop or a disconnect.
     */
    private AudioService audioService;
    /**
     * True from the moment a bind to the playback service is issued until onStop; together with
     * audioServiceBound it keeps onStart from binding twice while a bind is pending.
     */
    private boolean audioBindRequested;
    private boolean audioServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Same role as audioBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceConnected;

    /**
     * Each receiver is non-null exactly while registered with broadcastManager; onStop unregisters
     * and nulls them so onStart can register fresh ones.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Runs the delayed status refresh posted after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Toggled by the blink runnable so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean timeVisible;

    private int toolbarColor;
    /**
     * Tint for the control icons and labels, replaced by applyIconColor from either the toolbar
     * swatch or the toolbar theme's text color.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * One instance of each listener is kept, so updatePlayPauseButtons can swap them on
     * buttonsView without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Captured in onCreateOptionsMenu; null until the options menu exists, so each updater checks
     * for null before touching them.
     */
    private MenuItem gotoCurrentItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Lazy lookup; returns null when the layout has no seek bar, and every caller checks for that.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38367_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The parent screen counts as reachable only when the shared navigation helper finds the
     * "material" route from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish() is called first, and the base class's back handling still runs after it.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds through addMenuItem; the comment on
     * each case names its action. Any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 14: // stream
                // Streams regardless of playMode, because this entry is only offered for remote
                // files that are not cached.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 15: // play
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;

            // When the cache service is bound the download is asked for directly. Otherwise a
            // DOWNLOAD intent carrying the URI and AUTOPLAY false is sent, so the command still
            // reaches the service before any binding completes.
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Needs a playlist item at trackIndex; with none, the item is consumed and nothing
            // happens.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code gives every "download and play" its own
                        // PendingIntent, so a later one does not replace an earlier one still
                        // waiting on another download.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent resultIntent = Podcast38367.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // The PendingIntent is passed on so the cache service can launch
                            // playback of this track once the file is ready. The intent fallback
                            // below carries it in the AUTOPLAY_INTENT extra.
                            audioCacheService.startDownload(getCurrentUri(), false, true, resultIntent);
                        } else {
                            Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", resultIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 13: // cancel download
                // Cancel has no intent fallback and does nothing while the cache service is not
                // bound.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;

            case 16: // pause
                // Only pauses when the service is on this very track, not merely on the same
                // playlist.
                if (isCurrentTrackActive())
                    pausePlayback();
                return true;

            case 17: // stop
                // Stop is sent only when the service holds this playlist, whether it is playing,
                // paused or idle.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                // isPlaylistPlaying guarantees audioService is non-null here. The cache level is
                // reset for the playlist's current item, which can differ from the shown one. The
                // seek bar is reset only when the shown track is the active one, so the bar of an
                // episode that is not playing keeps its own position.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setLevel(audioItem.uri, 0);
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case 19: // delete downloaded file
                // Like download: direct call when bound, otherwise a DELETE intent that carries
                // the URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters in the rest of onCreate: the controls stub must be inflated before the
        // play, pause and buttons views can be found and registered for context menus.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38367_activity_title);

        // Swaps the episode controls layout into the music_controls stub. If inflation yields
        // nothing the stub is hidden, so an empty area does not take up space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id rather than replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Registering the buttons for context menus lets a long press open the play, download and
        // stream choices built in onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast38367");
        }

        // A recreated screen restores its episode index here. showTrack only runs once a playlist
        // is present, so otherwise the restored index waits in trackIndex for onStart to show it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // Runs only when a playlist already exists but no track was restored. The track named by
        // the intent's TRACK_INDEX extra is shown from the manager's loaded playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int idx = intent.getIntExtra("TRACK_INDEX", -1);
                Playlist pl = Podcast38367_PlaylistManager.getLoadedPlaylist();
                playlist = pl;
                showTrack(idx);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyIconColor to take the color from the toolbar theme until a toolbar swatch
        // arrives.
        applyIconColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The base class runs first; entries are then added only if their ids are not already
        // present, because addMenuItem skips duplicate ids.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        AudioItem item;

        // Without both the cache service and a playlist the menu has only its header, since every
        // entry below depends on cache state or the current item.
        if (audioCacheService == null || playlist == null)
            return;

        item = playlist.getItem(trackIndex);

        // First branch: the file needs no download, because there is no item, it is not remote, or
        // it is already cached. Second branch: a remote file that is not cached, which gets the
        // download, cancel and stream choices.
        if (item == null || !item.isRemote() || audioCacheService.isDownloaded(getCurrentUri())) {
            if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                // Cannot stream local files
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                // Pause is offered only while the service is actually playing this track.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop is offered while this track is playing or paused in the service.
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download entries need downloadsEnabled, and a cache state other than queued,
            // downloading, downloaded or playing.
            if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Decide if we need to support streaming
            boolean canStream = true;

            // Streaming is hidden once the cache already tracks the file as streaming,
            // downloading, downloaded, playing or paused. Any other state, including NONE, still
            // allows it.
            String uri = getCurrentUri();
            if (audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getStatus(uri);
                if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING
                        || state == CacheItem.CacheState.DOWNLOADED
                        || state == CacheItem.CacheState.PLAYING
                        || state == CacheItem.CacheState.PAUSED
                ) {
                    canStream = false;
                }
            }

            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Determine if we need to support pause
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            // Determine if we need to support stop
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Determine if we need to support rewind
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered in both branches whenever the cache reports the current URI as
        // downloaded.
        if (audioCacheService.isDownloaded(getCurrentUri()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four items kept in fields are what onPrepareOptionsMenu, updateMenuItems and
        // updateGotoItem show or hide later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled the share action is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Hands the inflater to the base class's own variant of the menu creation, with true as
        // its third argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Tries the content ad again in the same container that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Called when the activity is being destroyed or by the system to reclaim space.
    // Note: There is no guarantee that this will ever be called!
    @Override
    public void onDestroy() {
        // The blink timer would otherwise keep running and hold this screen.
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // We can use our set intent function to get the activity to use this intent by default
        if (intent != null) {
            setIntent(intent);

            // The playlist is replaced only when the manager has one loaded; a missing playlist
            // keeps the current one.
            Playlist pl = Podcast38367_PlaylistManager.getLoadedPlaylist();
            if (pl != null) {
                playlist = pl;
            }

            int idx = intent.getIntExtra("TRACK_INDEX", -1);
            if (idx != -1) {
                showTrack(idx);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int messageId;

        switch (item.getItemId()) {
            // Jumps to the playlist's current index. A toast explains when the playlist has no
            // current track or when no playlist is loaded.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int playingIndex = playlist.getCurrentIndex();
                    if (playingIndex != -1)
                        showTrack(playingIndex);
                    else {
                        messageId = R.string.no_current_track;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind:
                // Same rewind steps as context item 18: seek the service to 0, reset the cached
                // level of the playlist's current item, and clear the seek bar only when this
                // track is the active one.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setLevel(audioItem.uri, 0);
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Builds "title (artist, album, date) uri", leaving out empty parts. For example,
            // title "Ep 5", artist "Host", album "Show" and a parseable date give "Ep 5 (Host,
            // Show, <abbreviated date>) <uri>". With only an album it becomes "Ep 5 (Show) <uri>".
            case R.id.share:
                String shareBody = "";

                String episodeTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateStr = audioItem.date;

                        boolean hasArtist = false, hasAlbum = false, hasDate = false;

                        if (artist != null && artist.length() > 0)
                            hasArtist = true;
                        if (album != null && album.length() > 0)
                            hasAlbum = true;
                        if (dateStr != null && dateStr.length() > 0)
                            hasDate = true;

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";

                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    // The date is formatted only when DateParser can parse it. An
                                    // unparsable date adds nothing, but the parentheses opened
                                    // above are still closed.
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        shareBody = title + " " + audioItem.uri;
                    }

                    // With a playlist present, the built body replaces the screen title as the
                    // text to share.
                    episodeTitle = shareBody;
                }

                // Sends plain text through the system share chooser, wrapped in the listening_to
                // string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
                startActivity(intent);
                return true;

            case R.id.download:
                // Same direct-or-intent path as context item 12, with autoplay off.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the service holds this playlist, the playlist has a
        // current index, and that index is not the shown one.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackPlaying = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylistPlaying && trackPlaying != -1 && trackPlaying != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download, cancel and delete are shown only with downloads enabled, a bound cache and a
        // playlist. Otherwise all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            // A download counts as possible only for a remote item that is not cached yet. Cancel
            // here also covers queued files, while updateMenuItems checks only for an active
            // download.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save away the current track for the case that the user switches to another app.
        super.onSaveInstanceState(savedInstanceState);
        // The index is written after super so it sits alongside the base state; onCreate reads it
        // back under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Order in onStart: load the playlist, show the track, read the play mode, bind both
        // services, register receivers, and finally set up the seek bar.
        super.onStart();

        // The manager's loaded playlist is taken only when this screen has none, so one adopted
        // from the service is kept.
        if (playlist == null) {
            Playlist pl = Podcast38367_PlaylistManager.getLoadedPlaylist();
            if (pl != null) {
                playlist = pl;
            }
        }

        if (playlist != null) {
            // A known trackIndex, from saved state or an earlier showTrack, wins over the
            // launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                int index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // A bind is issued only when neither bound nor already requested. BIND_AUTO_CREATE creates
        // the playback service if it is not running, and the START intent tells it the player
        // type.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent bindIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            bindIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after this screen
        // unbinds. BIND_ADJUST_WITH_ACTIVITY lets the system rank the service's importance with
        // this activity's visibility.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38367_cache.dat");
        }

        // The filter takes the five playback service broadcasts; the null check keeps the receiver
        // from being registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Download progress, cancel and error broadcasts, matched by URI in
        // FileDownloaderReceiver.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        // Cache service broadcasts, each matched against the current URI or the cache file names
        // in AudioCacheServiceReceiver.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        // If the playback service is not bound yet this only looks up the view. The service
        // connection callback calls setupSeekBar again once the service arrives.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while audioCacheService still points at the bound
        // service.
        AudioCacheService.saveCache(this, audioCacheService);

        // Cancel our connection to the audio service so we don't leak a service connection exception
        if (audioServiceBound || audioBindRequested) {
            // Unbinding happens when a bind was requested or the connection completed. All flags
            // and references are reset so onStart will bind afresh.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // The cache service is unbound only after its connection completed. It keeps running
        // because onStart also started it.
        if (cacheServiceConnected) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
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
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the next lookup after a restart finds them again in the view hierarchy.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        // -1 means no swatch color. The control and header backgrounds then stay as they were, and
        // applyIconColor still runs with the given icon color.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null)
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
        }
        applyIconColor(iconColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Adds an entry only if its id is absent, so repeated checks for the same id never create
     * duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int menuTitle) {
        if (menu.findItem(menuId) == null)
            menu.add(Menu.NONE, menuId, 0, menuTitle);
    }

    /**
     * Null or empty names never match, so broadcasts without a file name are ignored even when no
     * episode is shown.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUri());
    }

    /**
     * Compares only the playlist's own current index with the shown index; unlike
     * isCurrentTrackActive it does not consult the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True only when the service holds this playlist and its current track index is the shown one;
     * false whenever either service or playlist is missing.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING counts as downloadable,
     * including NONE, PAUSED and ERROR. Without a bound cache nothing is downloadable.
     */
    private boolean isDownloadable(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Used for the cancel entries. The options menu refresh in updateMenuItems uses isDownloading
     * instead, which leaves out queued files.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True whenever the service holds this playlist, whether or not audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Nothing in this class sets it. While it is false, the context menu offers no download
     * entries and the options menu hides download, cancel and delete.
     */
    private static boolean downloadsEnabled = false;

    private void applyIconColor(int iconColor) {
        // -1 means look up the toolbar theme's text color. If the theme attribute is missing (id
        // 0), the previous iconColor is kept and reapplied.
        if (iconColor == -1) {
            // Lookup the theme.
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }

        // Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color. The
        // five labels get the same color as text.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.iconColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.iconColor);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.iconColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.iconColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.iconColor);
        }
    }

    /**
     * Returns the URI of the shown item, or an empty string when there is no playlist or no item
     * at trackIndex. Callers compare against it, so no broadcast file name matches then.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Reports NONE while the cache service is unbound, the same value resolveCacheState treats as
     * "no cache state".
     */
    private CacheItem.CacheState getCacheState(String fileName) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileName);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int currentPos = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null)
            currentPos = seekBar.getProgress();
        return currentPos;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Acts only when the service is on this exact track. The cache is marked PAUSED before the
     * PAUSE intent is sent, so the stored state already reads paused when the service broadcasts
     * its change.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null)
            return;

        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (isPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Used when playback stops: the bar goes to 0 and the label to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Shows the position the cache last stored for this file, in the same units the seek bar uses.
     * A level of 0 or less resets the bar and shows "0:00". Nothing changes while the cache
     * service is unbound.
     */
    private void restoreCacheProgress(final String fileName) {
        if (audioCacheService != null) {
            int level = audioCacheService.getPosition(fileName);
            if (level > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(level);
                    setCurrentTime(TimeFormatter.formatTime(level));
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    private void setupSeekBar() {
        // Looked up afresh each time, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Skipped until the playback service is bound. The connection callback calls this again
        // once it is.
        if (seekBar != null && audioService != null) {
            // Figure out if this episode is currently playing.
            boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            // A prepared service playing this track supplies the bar's maximum, its position and
            // both time labels. Otherwise the cache's saved position is shown and the maximum set
            // by showTrack is kept.
            if (audioService.isPrepared() && isPlaying) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getCurrentPosition();
                String currentTimeStr;
                if (position > 0) {
                    seekBar.setProgress(position);
                    currentTimeStr = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    currentTimeStr = "0:00";
                }
                setCurrentTime(currentTimeStr);

                int total = audioService.getDuration();

                String totalTimeStr;
                if (total > 0) {
                    totalTimeStr = TimeFormatter.formatTime(total);
                } else {
                    totalTimeStr = "0:00";
                }

                setTotalTime(totalTimeStr);

                // Starts the once-a-second progress loop only while the service is actually
                // playing; a paused track shows a static position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getPosition(item.uri);
                    String currentTimeStr;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        currentTimeStr = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }
                    setCurrentTime(currentTimeStr);
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls from this class also fire the listener. Ignoring them
                    // keeps the program's own updates from seeking the player.
                    if (!fromUser) {
                        // We’re not interested in programmatically generated changes to
                        // the progress bar’s position.
                        return;
                    }

                    // The player is moved only when this track is the active one; otherwise the
                    // drag just updates the label and the cached level, so playback later resumes
                    // from there. Nothing happens while the playback service is unbound.
                    if (audioService != null) {
                        boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isPlaying) {
                            audioService.seekTo(progress);
                        }
                        String timeStr = TimeFormatter.formatTime(progress);
                        setCurrentTime(timeStr);
                        if (audioCacheService != null)
                            audioCacheService.setLevel(getCurrentUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing and it is this track.
            updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
        }
    }

    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY show an empty status line; every other state shows its label.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void showStatusText(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * An index with no item leaves everything unchanged, including trackIndex. A valid index
     * updates the header, the description, cache status, seek bar, menus and play/pause state in
     * that order.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                // artist is fixed to an empty string here, so the branch below hides the artist
                // heading, line and text for every episode.
                final String artist = "";
                String dateStr = item.date;
                String relativeTimeStr = "";

                // A parseable date becomes a relative span with minute resolution and abbreviated
                // words, for example "2 days ago". An unparsable date is shown as the raw string.
                if (dateStr != null && dateStr.length() > 0) {
                    Date date = DateParser.parse(dateStr);
                    Date now = new Date();
                    if (date != null) {
                        relativeTimeStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        relativeTimeStr = dateStr;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(title);

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The track line is 1-based. For example trackIndex 2 in a 10-item playlist
                    // passes 3 and 10 to x_of_y.
                    String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null)
                        trackTextView.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (relativeTimeStr != null && relativeTimeStr.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(relativeTimeStr);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    CharSequence descriptionText = description;
                    // A null description is replaced by the no_description text rather than
                    // leaving the view blank.
                    if (descriptionText == null)
                        descriptionText = this.getString(R.string.no_description);
                    descriptionTextView.setText(descriptionText);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // The download bar stays only while the cache reports this file as downloading.
                // Switching to another episode hides a bar left over from the previous one.
                updateCacheStatus(item.uri);
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The saved cache position is applied after the maximum is set, so a bar whose
                // maximum was lower does not clamp the progress.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                        seekBar.setMax(item.duration * 1000);
                }
                restoreCacheProgress(item.uri);

                // These refreshes run last, because they read the newly assigned trackIndex.
                updateGotoItem();

                updateMenuItems();

                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up by setCurrentTime. When it stops the
     * timer it leaves the label visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Playback needs a valid track index. Local and bundled files and live streams always play directly. Remote
     * non-live items play from the cache when downloaded, or are otherwise streamed or downloaded
     * depending on playerType.
     */
    private void startPlayback(final PlayerType playerType) {
        // Without a playlist or a valid trackIndex nothing happens.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service is given this playlist and marked active before the PLAY intent, so the
            // TRACK_INDEX in that intent refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files, bundled assets and live streams are played directly from the seek
                // bar position. That same position is stored as the cache level, so the saved
                // position matches where playback starts.
                if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
                    Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                    // Resume from the current seek bar position.
                    int seekPos = getSeekProgress();
                    intent.putExtra("com.callara.extra.SEEK_TO", seekPos);

                    if (audioCacheService != null)
                        audioCacheService.setLevel(item.uri, seekPos);

                    showCacheStatus(CacheItem.CacheState.PLAYING);

                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // item could be downloaded (local file), downloading, not downloaded (online stream)
                    if (audioCacheService != null) {
                        // Play from the cache if the file is already downloaded
                        if (audioCacheService.isDownloaded(item.uri)) {
                            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                            // Resume from the current seek bar position.
                            int seekPos = getSeekProgress();
                            intent.putExtra("com.callara.extra.SEEK_TO", seekPos);

                            audioCacheService.setLevel(item.uri, seekPos);

                            // audioService.getCurrentItem() is dereferenced here, so the service
                            // must have a current item whenever it is bound.
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                            startAudioService(intent);
                        } else {
                            // Stream mode plays straight from the network. The status reads
                            // PLAYING only if the service is already playing a cached copy of this
                            // file, and STREAMING otherwise.
                            if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekProgress();
                                intent.putExtra("com.callara.extra.SEEK_TO", seekPos);

                                audioCacheService.setLevel(item.uri, seekPos);

                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                                startAudioService(intent);
                            } else {
                                // Start a download when the item can be downloaded
                                if (isDownloadable(item.uri)) {
                                    String uri = item.uri;
                                    if (uri != null && uri.length() > 0) {
                                        // Downloads need external storage; without it a toast
                                        // explains why nothing happened.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            int seekPos = getSeekProgress();
                                            audioCacheService.setLevel(item.uri, seekPos);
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
                    } else {
                        // A remote file can be neither played nor downloaded without the cache
                        // service, so the user is told instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    private void startAudioService(Intent intent) {
        // Starting the service keeps it alive after this screen unbinds. Binding is needed only
        // when no connection exists yet; if one does, the seek bar is refreshed straight away.
        startService(intent);

        // Start bind audioService if it wasn't bound earlier
        if (!audioServiceBound) {
            audioBindRequested = true;
            // Binding with the PLAY intent itself; the connection callback then sets up the seek
            // bar and playlist.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Sets the controls from the service's current state on demand. It uses the same state-to-UI
     * mapping as the STATE_CHANGED broadcast and does nothing while the service is unbound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // A track the service is not on shows as not playing.
            if (!isCurrentTrackActive()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            CacheItem.CacheState state;

            // Playing refreshes the seek bar and prefers any state the cache reports, falling back
            // to PLAYING. Paused blinks the time label. Stopped resets the bar.
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                state = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                state = CacheItem.CacheState.PAUSED;
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                state = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
            } else {
                // Preparing shows "buffering" only for a remote file that is not cached. Every
                // state not named above returns before the status line is replaced.
                if (playbackState == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                return;
            }

            showCacheStatus(state);
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous status line in place.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileName);
            showCacheStatus(state);
        }
    }

    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean oldVisibility = gotoCurrentItem.isVisible();
            // Go-to-current shows when the service holds this playlist and the playlist's current
            // index is not the shown track. The menu is rebuilt only if the visibility actually
            // changes.
            boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (oldVisibility != newVisibility) {
                gotoCurrentItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        AudioItem item;
        boolean invalidateMenu = false;

        // Same visibility rules as onPrepareOptionsMenu, except cancel here needs an active
        // download. The menu is invalidated only when some item's visibility changed.
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();

            item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);

            if (downloadItem != null) {
                boolean shouldDownload = downloadable && isDownloadable(uri);
                if (downloadItem.isVisible() != shouldDownload) {
                    downloadItem.setVisible(shouldDownload);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean shouldCancel = downloadable && isDownloading(uri);
                if (cancelDownloadItem.isVisible() != shouldCancel) {
                    cancelDownloadItem.setVisible(shouldCancel);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean shouldDelete = audioCacheService.isDownloaded(getCurrentUri());
                if (deleteItem.isVisible() != shouldDelete) {
                    deleteItem.setVisible(shouldDelete);
                    invalidateMenu = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Prefers the cache's own state and uses the fallback only when the cache reports NONE or is
     * unbound. For example, with fallback PLAYING, a cached file reporting DOWNLOADED shows
     * DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(final String fileName, final CacheItem.CacheState fallbackState) {
        CacheItem.CacheState cs = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cs = audioCacheService.getStatus(fileName);
        }
        CacheItem.CacheState retState = cs != CacheItem.CacheState.NONE ? cs : fallbackState;
        return retState;
    }

    /**
     * Exactly one of play and pause is visible. A click on buttonsView then does the opposite of
     * the current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE
                    : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE
                    : View.GONE);
    }

    /**
     * Runs after both the bind in onStart and the bind in startAudioService. It sets the bound
     * flag, refreshes the seek bar and reconciles the two playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            // An empty reference leaves the service unbound in this screen's state, so a later
            // startAudioService binds again.
            if (audioService == null)
                return;

            audioServiceBound = true;
            setupSeekBar();

            if (playlist != null) {
                Playlist pl = audioService.getPlaylist();

                // If the service holds the same playlist, its instance is adopted so current index
                // and playback state come from it. A different playlist is replaced only while it
                // is not preparing, playing or paused. An empty or missing one is replaced
                // outright.
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                    } else {
                        if (pl.playbackState != AudioService.PlaybackState.Preparing && pl.playbackState != AudioService.PlaybackState.Playing
                                && pl.playbackState != AudioService.PlaybackState.Paused
                                ) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Menu visibility depends on the service, so the options menu is rebuilt now that
                // it is bound.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the service is paused on this very item, the time label starts blinking
                    // at once instead of waiting for the next state broadcast.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem()))
                                startBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own, this screen adopts the service's non-empty playlist
                // when its player type is 2. The playlist must name this activity class or a
                // fragment of it, and the service's current track is then shown.
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String currentName = getClass().getName();
                        if (currentName.equals(pl.activityClassName)
                                || currentName.contains(pl.classNameFragment)
                                ) {
                            // Adopt the service's playlist when it belongs to this activity
                            playlist = pl;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference so every check that guards on audioService stops using the lost
            // service.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * After connecting it selects and preloads the cache files, shows the status of the shown
     * item, and refreshes the menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();

            // The connected flag is set even if the reference came back empty; the code below then
            // does nothing.
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38367_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // Only restore during cache connect if we are not currently playing.
                        boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!isPlaying) {
                            restoreCacheProgress(item.uri);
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

    /**
     * Each tick flips the time label between visible and invisible. stopBlinking restores it to
     * visible so the label is not left hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates only while the service is playing or paused. It reschedules itself every
            // 1000 ms only while playing, so a pause gets one last update and the loop ends.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackPlaying = playlistPlaying && audioService.currentTrackIndex == trackIndex;
                if (trackPlaying) {
                    int position = audioService.getCurrentPosition();
                    // A position of 0 or less shows "0:00" rather than a formatted value.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String currentTimeStr = TimeFormatter.formatTime(position);
                        setCurrentTime(currentTimeStr);
                    } else {
                        seekBar.setProgress(0);
                        String currentTimeStr = "0:00";
                        setCurrentTime(currentTimeStr);
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each cache broadcast is acted on only when its URI matches the shown episode. LOADED is the
     * exception: it is matched against the two cache file names instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");

                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38367_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
                    ) {
                String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // -1 marks "no position known". When the audio service is not playing
                            // or paused on this track, only the status is stored and any saved
                            // position is left untouched.
                            int level = -1;
                            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                                level = audioService.getCurrentPosition();
                            if (level != -1) {
                                audioCacheService.setLevelWithStatus(fileName, level, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        showStatusText(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // The "deleted" text stays up for 4500 ms. The status line then
                            // returns to the current playback or cache state and the menus are
                            // refreshed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            CacheItem.CacheState status = audioCacheService.getStatus(getCurrentUri());
                                            showCacheStatus(status);
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast38367_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message from the cache is shown in the status line; otherwise
                // the generic ERROR label is used.
                String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        // The status extra must name a CacheState value: Enum.valueOf throws for
                        // any other name. A missing extra is skipped.
                        String stateName = intent.getStringExtra("com.callara.extra.STATUS");
                        if (stateName != null) {
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);

                            showCacheStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * STATE_CHANGED drives the controls for this track, POSITION_CHANGED moves the seek bar,
     * TRACK_CHANGED follows the service to another track, and ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                // The broadcast applies only when it is for player type 2 and for the playlist's
                // current item, which must also be the shown track. Any other state change resets
                // this screen to not-playing.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // stateName must name a PlaybackState value; Enum.valueOf throws for anything
                    // else, including a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState cacheState;
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
                    } else {
                        if (state == AudioService.PlaybackState.Preparing) {
                            stopBlinking();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    if (item.isRemote()) {
                                        if (!(audioCacheService != null && audioCacheService.isDownloaded(item.uri))) {
                                            showStatusText(getString(R.string.buffering));
                                        }
                                    }

                                }
                            }
                        }

                        return;
                    }

                    showCacheStatus(cacheState);
                    // Only a change to Playing can move the playlist's current item away from the
                    // shown one, so go-to-current is refreshed only then.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. A matching position moves the bar,
                // updates the label and is saved as the cache level so it survives a restart.
                String fileName = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        String currentTimeStr = TimeFormatter.formatTime(position);
                        setCurrentTime(currentTimeStr);
                    }
                    if (audioCacheService != null)
                        audioCacheService.setLevel(fileName, position);
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now-playing text.
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // The service's new track is followed only when it holds this playlist and the
                // index differs from the shown one.
                int newIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newIndex);
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reports a download's progress, cancellation and failure, but only for the URI of the shown
     * episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        long completed = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

                        // With a known total the status reads "x of y" and the progress bar is
                        // scaled by toProgressValue. The bar hides once the converted completed
                        // value reaches the converted total. An unknown total of 0 shows only the
                        // byte count.
                        if (total > 0) {
                            showStatusText(TimeFormatter.formatProgress(context, completed, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int completedKb = TimeFormatter.toProgressValue(completed);
                            int totalKb = TimeFormatter.toProgressValue(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(completedKb);
                                downloadProgress.setVisibility(completedKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusText(TimeFormatter.formatBytes(context, completed, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown as text, otherwise the ERROR label; the
                // progress bar is hidden either way.
                String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
