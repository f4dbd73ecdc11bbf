/*
 * Shows one podcast episode from a loaded playlist and drives its playback and offline download
 * through two bound services, an audio player service and an audio cache service. The shown track
 * is held in trackIndex, which showTrack sets from the launch intent, saved state or service
 * broadcasts; most helpers reach the current item through it and getCurrentFileUri. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves the cache, unbinds
 * and unregisters them, so those fields are null outside that span and most uses check them first.
 * The receivers act only on broadcasts for the shown file or playlist and update the seek bar,
 * status text, play and pause buttons and the download, cancel and delete menu items. Play
 * positions are written to the cache service so the seek bar can be restored when the player is on
 * another track.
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

/**
 * Extends AndromoActivity; the small overrides below supply its analytics labels, the parent
 * navigation check, the layout and the toolbar settings.
 */
public class Podcast38353_Episode extends AndromoActivity {
    // Context menu item ids.
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids 11 to 19 are added by onCreateContextMenu through addMenuItemIfMissing, which skips an
     * id already in the menu, and are matched again in onContextItemSelected, so each id must stay
     * distinct.
     */
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Gates the Download and Download-and-play entries and the options menu download items in
     * onPrepareOptionsMenu; as a static boolean it is false until set.
     */
    private static boolean downloadEnabled;

    /**
     * A value of -1 means the swatch id has not been looked up yet; onCreate fills it once through
     * ResourceLookup.getId, and showTrack later reads its name.
     */
    int swatchIndex = -1;
    private int toolbarColor;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown; only showTrack
     * changes it, and only for an index whose item exists. It is saved under "Track" across
     * recreation.
     */
    private int trackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * audioConnected and cacheBound become true in the connection callbacks; the pending flags are
     * set just before bindService so a second onStart before the callback arrives does not bind
     * again. onStop clears all of them.
     */
    private boolean audioConnected, cacheBound;
    private boolean audioBindPending, cacheBindPending;
    /**
     * Both service references come from the connection callbacks and are nulled on disconnect or
     * in onStop, so any code here may find them null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Starts as STREAM and is replaced from PodcastPreferences on each onStart; the Play button
     * and the Play context entry pass it to playCurrentTrack, while the Stream entry forces
     * STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Toggled by the blinker runnable on each tick, so the current time text alternates between
     * visible and invisible while paused.
     */
    private boolean blinkVisible;

    /**
     * The view fields below are looked up lazily by their setters and getters; onStop nulls
     * statusText and seekBar so they are found again on the next use.
     */
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * May be replaced by the service's own Playlist instance in onServiceConnected when both refer
     * to the same playlist, so indexes and playback state then come from the service's copy.
     */
    private Playlist playlist;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
     * visibility update checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * While true, the share item is kept and always shown as an action with the share icon;
     * otherwise it is removed from the menu.
     */
    private boolean showShare = true;

    /**
     * Runs the delayed status restore posted after a download is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * The color applied to the playback controls and texts. It is taken from
     * the toolbar theme or from the swatch given to onToolbarSwatchReady.
     */
    private int tintColor = -536870913;

    /**
     * One instance of each listener is shared between its button and the buttons container;
     * updatePlayPauseButtons swaps which one the container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38353_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key to decide whether navigating up
        // to a parent screen is possible.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed by class name in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Sets the layout that holds the music_controls stub and the episode views looked up by id
        // below.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers the receivers through it and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38353_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is filled with the episode_controls layout; giving View.NO_ID as the
            // inflated id leaves the id written in that layout on the inflated root.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks let this code run whether or not a lookup already filled the fields.
        // Registering the play, pause and container views for context menus makes a long press
        // open onCreateContextMenu.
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

        if (swatchIndex == -1) {
            swatchIndex = ResourceLookup.getId(this, "com.callara.Podcast38353");
        }

        // The saved index is shown at once only if a playlist is already present; otherwise
        // onStart shows it, because it prefers a set trackIndex over the intent extra.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Runs only when a playlist already exists but no index was restored; the index then comes
        // from the launch intent's TRACK_INDEX extra and the playlist is taken again from the
        // playlist manager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38353_PlaylistManager.getLoadedPlaylist();
                showTrack(index);
            }
        }

        // Load an ad into the content ad layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tints the controls from the toolbar theme at once; onToolbarSwatchReady may later
        // replace both background and tint.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found, so the backgrounds keep their layout colors; the
        // text color is passed on, where -1 again means the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    // A color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar_theme attribute did not resolve, so tintColor
            // keeps its previous value.
            if (toolbarThemeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            tintColor = color;
        }

        // The play and pause controls are ImageButtons looked up as ImageViews; SRC_IN paints the
        // tint color over the icon only where the icon is opaque, so its shape stays intact.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(tintColor);
        }
        txtView = (TextView) findViewById(R.id.status_text);
        if (txtView != null) {
            txtView.setTextColor(tintColor);
        }
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(tintColor);
        }

        txtView = (TextView) findViewById(R.id.track_text);
        if (txtView != null) {
            txtView.setTextColor(tintColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Stores -1 when no track is shown; onCreate reads this value back only when a saved
        // bundle exists.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy state
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // extras.
            setIntent(intent);

            Playlist playlist = Podcast38353_PlaylistManager.getLoadedPlaylist();
            // The current playlist is kept when the manager has none loaded, and an intent without
            // TRACK_INDEX leaves the shown track unchanged.
            if (playlist != null) {
                this.playlist = playlist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast38353_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int index;
            // An already shown track wins over the intent extra, so returning to this screen keeps
            // the episode the user moved to rather than the one it was opened with.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start so a change made in PodcastPreferences applies when the user returns
        // here.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with the START action and player type 2 creates the service while bound; the
        // same player type 2 is used in every play request here and is what the receiver checks in
        // state broadcasts.
        if (!audioConnected && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can go on without this screen; BIND_IMPORTANT raises the bound service's
            // priority.
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.loadCache("audio_cache.dat");
            cacheService.preloadFile("Podcast38353_cache.dat");
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field, so the null check prevents registering twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Note use of LocalBroadcastManager here:
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Note use of LocalBroadcastManager here:
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                // Note use of LocalBroadcastManager here:
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Until the audio service connects this leaves the seek bar without a listener;
        // onServiceConnected calls it again once the service is available.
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

        // Save the cache before disconnecting from the service.
        AudioCacheService.saveCache(this, cacheService);

        // A binding that is only pending is unbound too, since bindService was already called;
        // clearing both flags lets the next onStart bind again.
        if (audioConnected || audioBindPending) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        // The service fields are nulled so the receivers, menus and click handlers treat the
        // services as absent until the next bind.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Unregistering on stop means broadcasts sent while the screen is hidden are missed;
        // onStart and the connection callbacks rebuild the state shown.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulled so that the next lookup finds the views again through findViewById.
        statusText = null;
        seekBar = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept in fields so onPrepareOptionsMenu, updateGotoTrackItem and updateMenuItems can
        // change their visibility later.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The jump item is shown only when the service holds this playlist, the playlist has a
        // current index and it differs from the shown track: with track 5 current and track 3
        // shown it appears, with track 5 shown it does not.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int curTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlaylistPlaying && curTrack != -1 && curTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // A file needs a download when its item is remote and not yet downloaded. Download also
        // needs a status other than queued, downloading, downloaded or playing; Cancel needs
        // queued or downloading; Delete depends only on the file being downloaded.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String filePath = getCurrentFileUri();
            AudioItem curItem = playlist.getItem(trackIndex);
            boolean needsDownload = curItem != null
                    && curItem.isRemote()
                    && !cacheService.isDownloaded(filePath);

            if (downloadItem != null) {
                downloadItem.setVisible(needsDownload && isDownloadable(filePath));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(needsDownload && isQueuedOrDownloading(filePath));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            // When the cache service is bound the download is requested directly; otherwise the
            // request goes to the service by intent with the file URI and AUTOPLAY false, which
            // also starts the service.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Nothing is done when the cache service is unbound, but the selection is still
            // reported as handled.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // An index of -1 means the playlist has no current track, so a toast explains
                    // that instead of changing the shown episode.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(Podcast38353_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast38353_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Only this case and share leave the switch with break; both reach startActivity below
            // with the intent built here, and every other case returns directly.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.rewind:
                // Acts only when the service holds this playlist. The saved level is reset for the
                // playlist's current item, and the seek bar only when the service is on the shown
                // track.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setLevel(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.share: {
                // The message is built as "title (artist, album, date) uri", dropping empty parts:
                // artist A and album B with no date give "T (A, B) uri", and with none of the
                // three the result is "T uri". Without a playlist the activity title is shared
                // instead.
                String shareMessage = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String date = track.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String desc = title + " (";
                            Date d;
                            if (hasArtist) {
                                desc += artist;
                                if (hasAlbum) {
                                    desc += ", " + album;
                                }
                                if (hasDate) {
                                    // The date is shown abbreviated and only when DateParser can
                                    // read it; an unreadable date is left out of the message.
                                    d = DateParser.parse(date);
                                    if (d != null) {
                                        desc += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                desc += album;
                                if (hasDate) {
                                    d = DateParser.parse(date);
                                    if (d != null) {
                                        desc += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                d = DateParser.parse(date);
                                if (d != null) {
                                    desc += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title = desc + ")";
                        }
                        shareMessage = title + " " + track.uri;
                    }
                    shareText = shareMessage;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is inserted into the listening_to string resource and sent as a
                // plain-text ACTION_SEND intent, which startActivity fires after the switch.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            }

            case R.id.stop:
                // Stop is sent to the service as an intent and only when it holds this playlist,
                // whichever track it is on.
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                // Same direct call or intent pattern as Download, so a delete can be requested
                // before the cache service is bound.
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFileUri());
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only with the intent built by the preferences or share case.
        startActivity(intent);

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A fresh request code from IdGenerator keeps this PendingIntent distinct,
                        // since PendingIntents that differ only in their extras are otherwise
                        // matched to one already issued.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast38353.createPlayPendingIntent(
                                this,
                                playlist,
                                trackIndex,
                                track.title,
                                requestCode);
                        // When bound, the pending intent is handed to the cache service to fire
                        // once the download completes; otherwise it travels in the AUTOPLAY_INTENT
                        // extra with AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            // Not bound to the cache service, so pass the download to it by intent.
                            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        // The break leaves the switch and the method returns true after it; a
                        // missing playlist or track falls through to the return below instead.
                        break;
                    }
                }
                return true;

            case CONTEXT_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    // Not bound to the cache service, so pass the download to it by intent.
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case CONTEXT_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case CONTEXT_STREAM:
                // Streaming is forced here regardless of the default play mode, while Play uses
                // playMode.
                playCurrentTrack(PlayerType.STREAM);
                break;

            case CONTEXT_PLAY:
                playCurrentTrack(playMode);
                break;

            case CONTEXT_PAUSE:
                // Pauses only when the service is on the shown track of this playlist.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case CONTEXT_STOP:
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case CONTEXT_REWIND:
                // Same steps as the rewind option: seek the service to 0, reset the current item's
                // saved level, and reset the seek bar only when the shown track is the one
                // playing.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            cacheService.setLevel(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case CONTEXT_DELETE:
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFileUri());
                } else {
                    // Not bound to the cache service, so pass the delete to it by intent.
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The header and all entries are added only when both the cache service and a playlist are
        // available; otherwise the menu keeps only what the superclass added.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            // A remote episode that is not yet downloaded gets the download, cancel, stream, pause
            // and stop entries; every other case, including local files and downloaded episodes,
            // gets the play, pause and stop entries below.
            if (track != null && track.isRemote() && !cacheService.isDownloaded(getCurrentFileUri())) {
                if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String filePath = getCurrentFileUri();
                CacheState state;
                // The status is read once inside the condition; streaming is offered only when the
                // file is not already streaming, downloading, downloaded, playing or paused.
                boolean canStream = cacheService != null
                        && (state = cacheService.getStatus(filePath)) != CacheState.STREAMING
                        && state != CacheState.DOWNLOADING
                        && state != CacheState.DOWNLOADED
                        && state != CacheState.PLAYING
                        && state != CacheState.PAUSED;
                if (canStream) {
                    addMenuItemIfMissing(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With the audio service unbound, isCurrentTrackPlaying is false, so the first
                // test is true, Play is added and the isPlaying call is never reached.
                if (audioService == null) {
                    if (isCurrentTrackPlaying() == false || audioService.isPlaying() == false) {
                        addMenuItemIfMissing(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play appears unless the service is playing this very track, Pause only while
                    // it plays it, and Stop while it plays or holds it paused.
                    if (isCurrentTrackPlaying() == false || audioService.isPlaying() == false) {
                        addMenuItemIfMissing(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the seek bar shows any progress, whether that came from the
            // service or from a saved cache position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any downloaded file, in both branches above.
            if (cacheService.isDownloaded(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Looks the id up first so an entry already in the menu is not added a second time.
     */
    private static void addMenuItemIfMissing(final ContextMenu menu, final int itemId, final int stringId) {
        final MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null) {
            // Menu item isn't already in the menu, so add it:
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        }
    }

    /**
     * Callers use the seekBar field right after this returns non-null, relying on the assignment
     * made here.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns an empty string instead of null when there is no playlist or no item at trackIndex,
     * so callers can call equals on the result; the receivers also require a non-empty incoming
     * URI before comparing.
     */
    private String getCurrentFileUri() {
        String itemUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                itemUri = item.uri;
            }
        }
        return itemUri;
    }

    /**
     * Only the DOWNLOADING status counts here; updateMenuItems uses it to show the Cancel item.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getStatus(uri) == CacheState.DOWNLOADING;
    }

    /**
     * A file waiting in the download queue counts as well as one being fetched, which decides the
     * Cancel entries.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(uri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Any status other than the four listed counts as downloadable, so a file with no cache entry
     * (NONE) qualifies; without a bound cache service nothing does.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheState state = cacheService.getStatus(uri);
        return state != CacheState.QUEUED
                && state != CacheState.DOWNLOADING
                && state != CacheState.DOWNLOADED
                && state != CacheState.PLAYING;
    }

    /**
     * True when the service holds this playlist, on any track; isCurrentTrackPlaying further
     * requires the service to be on the shown track.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time text visible, since the blinker may have stopped it while
        // hidden.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Zeroes the seek bar and time text after playback stops; the saved cache position is left
        // as it is.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void updateStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows its own label.
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            // The bar stays visible only while progress is below max: 50 of 100 shows it, 100 of
            // 100 hides it.
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePlaybackState(AudioService.PlaybackState state) {
        // The pause button is shown only for Playing; Preparing and Paused both show the play
        // button.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            // The status comes from the cache entry when it has one, so a downloaded file shows
            // its cache state, and falls back to PLAYING when the entry is NONE or the cache is
            // unbound.
            updateStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            updateStatusText(CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            updateStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                // Buffering is shown only for a remote episode with no finished download, since a
                // downloaded file plays from local storage.
                if (track != null && track.isRemote() && (cacheService == null || cacheService.isDownloaded(track.uri) == false)) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void saveCacheState(String uri, CacheState state) {
        // The position is recorded only when the service is playing or paused on the shown track;
        // otherwise -1 is used and only the status is written, leaving any saved position as it
        // was.
        if (uri != null && cacheService != null && playlist != null) {
            int position;
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                position = audioService.getCurrentPosition();
            } else {
                position = -1;
            }
            // A position of -1 stands for "the service is not on this track", so only the state is
            // saved.
            if (position != -1) {
                cacheService.setLevelWithStatus(uri, position, state);
                return;
            }
            cacheService.setStatus(uri, state);
        }
    }

    private void setupSeekBar() {
        // The view is looked up again on every call. Nothing happens until the audio service is
        // bound, so the listener and buttons are set up on the call made from onServiceConnected
        // or later.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
            // Two sources of progress: the service when it is prepared and on the shown track,
            // otherwise the position last saved in the cache, whose maximum is the one showTrack
            // set from item.duration times 1000.
            if (audioService.isPrepared() && isCurrentTrackPlaying) {
                // Service is playing something, so get the progress from the service:
                seekBar.setMax(audioService.getDuration());
                int curPos = audioService.getCurrentPosition();
                if (curPos > 0) {
                    seekBar.setProgress(curPos);
                    setCurrentTime(TimeFormatter.formatTime(curPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                // The one-second polling starts only while actually playing; progressUpdater then
                // reschedules itself until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Service is not playing anything,
                // so get the progress from the cache:
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int lastPos = cacheService.getPosition(item.uri);
                    if (lastPos > 0) {
                        seekBar.setProgress(lastPos);
                        setCurrentTime(TimeFormatter.formatTime(lastPos));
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
                    // Only drags by the user act, so progress set by code does not seek. The
                    // service is seeked only when it is on the shown track; the position is also
                    // saved in the cache, so a later play starts from the dragged point through
                    // getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrackPlaying) {
                            // Service is playing something, so set the progress in the service:
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setLevel(getCurrentFileUri(), progress);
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

            // Uses the local isCurrentTrackPlaying computed above, so the pause button shows only
            // while the service plays this track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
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
            // Tapping the container does the same as the visible button: pause while playing, play
            // otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCurrentFile(final String fileUri) {
        // Rejects null and empty URIs before comparing, so an unset extra never matches the shown
        // file.
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean curVisible = gotoTrackItem.isVisible();
            // Visible only while the service holds this playlist and the playlist's current index
            // differs from the shown track; the menu is invalidated only when visibility actually
            // changes, to avoid needless rebuilds.
            boolean newVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
            if (curVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        boolean invalidate = false;
        // Same rules as onPrepareOptionsMenu, except that Cancel here shows only for DOWNLOADING,
        // not for QUEUED; each item is changed, and the menu invalidated, only when its visibility
        // differs.
        if (cacheService != null && playlist != null) {
            String filePath = getCurrentFileUri();
            AudioItem curItem = playlist.getItem(trackIndex);
            boolean needsDownload = curItem != null
                    && curItem.isRemote()
                    && !cacheService.isDownloaded(filePath);

            if (downloadItem != null) {
                boolean newVisible = needsDownload && isDownloadable(filePath);
                boolean oldVisible = downloadItem.isVisible();
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean newVisible = needsDownload && isDownloading(filePath);
                boolean oldVisible = cancelDownloadItem.isVisible();
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean newVisible = cacheService.isDownloaded(getCurrentFileUri());
                boolean oldVisible = deleteItem.isVisible();
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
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
        if (invalidate == true) {
            supportInvalidateOptionsMenu();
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
     * Each tick of the BlinkTimer flips the current time text between visible and invisible; it
     * runs while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls once per second. A paused service still gets one update but no reschedule, so
            // the loop ends once playback is no longer playing; the position is shown only when
            // the service is on the shown track.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrackPlaying) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Handles player broadcasts. STATE_CHANGED is applied only for player type 2 when the
     * broadcast item is the playlist's current item and that item is the shown track; any other
     * state broadcast resets the screen to not playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                if (playerType == 2
                        && playlist != null
                        && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem())) {
                    // Reaching Playing also refreshes the jump-to-current-track item, because the
                    // service's track may now differ from the shown one.
                    updatePlaybackState(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only for the shown file, and are also saved to the
                // cache so the seek bar can be restored later.
                String fileUri = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setLevel(fileUri, position);
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown on this screen.
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track only when the service holds this
                // playlist; a broadcast for the same index is ignored.
                int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlayingPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts, each applied only when its FROM_URI matches the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the byte count is shown and
                    // the progress bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts; all but LOADED apply only to the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh, since other
                // screens may load other files through the same service.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38353_cache.dat"))) {
                    updateMenuItems();
                }

            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }

            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled alike: hide the
                // progress bar, refresh the menu, show DOWNLOADED and save it.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // DOWNLOADED is both shown and saved, together with the play position when the
                    // service is playing or paused on this track.
                    updateStatusText(CacheState.DOWNLOADED);
                    saveCacheState(fromUri, CacheState.DOWNLOADED);
                }

            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // The deleted message stays for 4.5 seconds, then is replaced by the player's
                    // playing or paused state, or else by the file's cache status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Don't wipe out any currently playing status information:
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast38353_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }

            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }

            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.callara.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String stateValue = intent.getStringExtra("com.callara.extra.STATUS");
                    if (stateValue != null) {
                        // The status extra is converted by enum name to CacheState before being
                        // shown.
                        CacheState statusChange = CacheState.valueOf(stateValue);
                        updateStatusText(statusChange);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * NONE, or no bound cache service, yields the given default: an unbound cache with default
     * PLAYING gives PLAYING, while a cache entry of DOWNLOADED gives DOWNLOADED.
     */
    private CacheState resolveCacheState(String uri, CacheState defaultState) {
        CacheState cacheState = cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;
        if (cacheState == CacheState.NONE) {
            cacheState = defaultState;
        }
        return cacheState;
    }

    private void playCurrentTrack(PlayerType playerType) {
        // Nothing happens for an invalid index. When bound, the service gets this playlist and
        // player type 2 and is marked active before the play request is sent.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files, assets and live streams are played directly from the seek bar
                // position, which is also saved as the file's level.
                if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
                    Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setLevel(item.uri, seekTo);
                    }
                    updateStatusText(CacheState.PLAYING);
                    startAndBindAudioService(intent);
                } else if (item.isLiveStream() == false && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isDownloaded(item.uri)) {
                            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                            cacheService.setLevel(item.uri, seekTo);
                            // The status shows STREAMING when the service is already streaming
                            // this file, otherwise PLAYING.
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                    ? CacheState.STREAMING
                                    : CacheState.PLAYING);
                            startAndBindAudioService(intent);
                            return;
                        }
                        if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                            cacheService.setLevel(item.uri, seekTo);
                            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
                                    ? CacheState.PLAYING
                                    : CacheState.STREAMING);
                            startAndBindAudioService(intent);
                        } else if (isDownloadable(item.uri)) {
                            String fileUri = item.uri;
                            if (fileUri != null && fileUri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // The seek bar position is saved before the download starts,
                                    // so playback after the download can begin from it.
                                    cacheService.setLevel(item.uri, getSeekPosition());
                                    boolean success = cacheService.download(fileUri, true);
                                    if (!success) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // A remote episode cannot be played or downloaded without the cache
                        // service, so only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Pauses only the shown track of this playlist; the cache status is set to PAUSED
            // before the PAUSE intent is sent.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
                }
                Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private int getSeekPosition() {
        // Falls back to 0 when the seek bar is missing, so playback then starts from the
        // beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private boolean isCurrentTrack() {
        // Compares with the playlist's own current index; isCurrentTrackPlaying below checks the
        // service's track instead.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playCurrentTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * The service is always started with the request. When already connected, onServiceConnected
     * will not run again, so the seek bar is refreshed directly.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!audioConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // A null service from the binder leaves the screen unconnected and skips the rest of
            // the setup.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioConnected = true;

            setupSeekBar();

            // Reconciles playlists: the service's copy is adopted when it is the same playlist; a
            // different playlist it is preparing, playing or paused on is left alone; otherwise
            // the service is given this screen's playlist.
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // The service is playing our playlist, so use the service's copy of it.
                        playlist = p;
                    } else if (p.playbackState == AudioService.PlaybackState.Preparing
                            || p.playbackState == AudioService.PlaybackState.Playing
                            || p.playbackState == AudioService.PlaybackState.Paused) {
                        // The service is busy with a different playlist; leave it as it is.
                    } else {
                        // The service has no playing or paused playlist, so pass it our current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // The service has no active playlist, so initialize it with our current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu now that audioService is set, so the jump item gets
                // its real visibility.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, blinking resumes so the paused
                // state is visible after reconnecting.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's player-type-2
                // playlist if it names this activity class, or a fragment of its name, and shows
                // its current track.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    String myClassName = Podcast38353_Episode.this.getClass().getName();
                    if (myClassName.equals(p.activityClassName) || myClassName.contains(p.classNameFragment)) {
                        playlist = p;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference so the rest of the screen treats the player as absent.
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // Loads the shared cache file and preloads this podcast's file; their LOADED
                // broadcasts later refresh the menu items.
                cacheService.loadCache("audio_cache.dat");
                cacheService.preloadFile("Podcast38353_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        // When the service is on the shown track, setupSeekBar and progressUpdater
                        // own the seek bar, so the saved position is restored only otherwise.
                        boolean waitForService = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (waitForService == false) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private void refreshStatus(String filePath) {
        if (cacheService != null) {
            // Does nothing while the cache service is unbound; cacheConnection calls it again once
            // bound.
            updateStatusText(cacheService.getStatus(filePath));
        }
    }

    private void restoreProgress(String filePath) {
        if (cacheService != null) {
            int savedPosition = cacheService.getPosition(filePath);
            // A saved position of 0 or less resets the bar to the start.
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormatter.formatTime(savedPosition));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    private void showTrack(int index) {
        if (playlist != null) {
            // An index with no item leaves trackIndex and all views unchanged.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                TextView txtView = null;

                trackIndex = index;

                String name = item.title;
                String desc = item.description;
                String date = "";

                // A parseable date is shown relative to now with minute resolution; a date
                // DateParser cannot read is shown as written.
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        date = item.date;
                    }
                }

                txtView = (TextView) findViewById(R.id.title_text);
                if (txtView != null) {
                    txtView.setText(name);
                }

                txtView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The label counts from 1: index 2 in a ten-item playlist passes 3 and 10 to
                    // the x_of_y string.
                    String label = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (txtView != null) {
                        txtView.setText(label);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }

                txtView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (txtView != null) {
                        txtView.setText(date);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else if (txtView != null) {
                    txtView.setVisibility(View.GONE);
                }

                txtView = (TextView) findViewById(R.id.description_text);
                if (txtView != null) {
                    // A null description shows the no_description string instead.
                    txtView.setText(desc != null ? desc : getString(R.string.no_description));
                }

                TextView artistHead = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshStatus(item.uri);
                // The download bar stays only while this file is downloading, since its last
                // progress may belong to another episode.
                if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // A duration of 0 or less leaves the total time and maximum from the previous
                // track in place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                restoreProgress(item.uri);

                updateGotoTrackItem();

                updateMenuItems();

                // Done last so the buttons, blinking and status reflect the service's state for
                // the newly shown track.
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, swatchIndex)).append(")");
            }
        }
    }

    private CacheState getCacheState(String filePath) {
        CacheState state = CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(filePath);
        }
        return state;
    }

    /**
     * Brings the buttons, blinking and status in line with the service's current state. This
     * matters after switching tracks or reconnecting. A track the service is not on shows as not
     * playing.
     */
    private void syncWithService() {
        if (audioService != null) {
            // When the service is on another track or playlist, this one is shown as stopped and
            // its status text is left as refreshStatus set it.
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            // Applies the same state mapping as updatePlaybackState, but reads the state from the
            // service instead of a broadcast, so the two need to stay in step.
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                updateStatusText(CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && (cacheService == null || cacheService.isDownloaded(track.uri) == false)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The blink timer would otherwise keep running and hold this screen.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load an ad into the content ad layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad again when the superclass reports a delayed ad load.
        AdLoader.loadAd(this, contentAdLayout);
    }
}
