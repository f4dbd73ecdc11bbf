/*
 * Shows one episode of a podcast playlist and drives its playback and download. onStart binds to
 * AudioService and AudioCacheService and registers three local broadcast receivers. onStop saves
 * the cache, unbinds both services and unregisters the receivers. showTrack picks the displayed
 * track (trackIndex) and fills the header, seek bar, status text and menus from the playlist and
 * the cache service's stored state. playTrack, pausePlayback and the menu handlers turn user
 * actions into service calls or action intents, and the receivers filter each broadcast by player
 * type or by matching the shown file's URL before touching the UI.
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
 * Extends AndromoActivity and overrides its analytics, toolbar, navigation and layout hooks. The
 * playlist, trackIndex and the two service references are the state that every method below
 * consults.
 */
public class Podcast38389_Episode extends AndromoActivity {
  /**
   * Static flag that gates the download entries in the context menu and the download-related items
   * in the options menu; while it is false, those entries stay hidden.
   */
  private static boolean downloadsEnabled;
  /**
   * Shared by every instance of this activity and used only by isParentReachable.
   */
  private static NavigationHelper parentChecker = new NavigationHelper();

  /**
   * A value of -1 means the podcast's resource id has not been looked up yet; onCreate resolves it
   * once through ResourceLookup, and showTrack passes it to ResourceLookup.getName.
   */
  int podcastIndex = -1;
  private TextView statusText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private ProgressBar downloadProgress;
  private LocalBroadcastManager broadcastManager;
  /**
   * Index of the displayed episode within playlist, or -1 before any track is shown. showTrack
   * sets it only when the playlist has an item at that index. getCurrentFileUrl, the menus and
   * every comparison with the service's current track read it.
   */
  private int trackIndex = -1;
  /**
   * Comes from Podcast38389_PlaylistManager, or is swapped for the service's own copy when
   * isSamePlaylist reports both are the same, so that index and state reads match the service.
   */
  private Playlist playlist;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private FileDownloaderReceiver downloadReceiver;
  /**
   * Set in onServiceConnected and cleared in onStop and onServiceDisconnected; together with
   * audioBindPending it stops onStart and startAndBind from binding to AudioService twice.
   */
  private boolean audioConnected;
  /**
   * Set as soon as the cache binding connects, even when the service reference turns out to be
   * null, so that onStop still unbinds.
   */
  private boolean cacheConnected;

  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * While true, onCreateOptionsMenu pins the share item to the toolbar with an icon; otherwise the
   * item is removed from the menu.
   */
  private boolean showShareItem = true;

  private SeekBar seekBar;
  /**
   * Flipped on every blink tick; it decides whether the current-time text is shown or hidden on
   * the next tick.
   */
  private boolean statusBlinkOn;
  /**
   * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
   */
  private static final String SAVED_TRACK = "Track";
  private int toolbarColor;
  /**
   * Default tint for the controls and text; applyTint replaces it with the swatch text colour or
   * the toolbar theme's text colour.
   */
  private int tintColor = 0xdfffffff;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttons;
  /**
   * True from the moment bindService is called until onStop; it keeps onStart from issuing a
   * second bind while the first is still connecting.
   */
  private boolean audioBindPending;
  private boolean cacheBindPending;
  /**
   * Starts as STREAM and is re-read from PodcastPreferences on each onStart; the play button and
   * context item 15 pass it to playTrack.
   */
  private PlayerType playMode = PlayerType.STREAM;
  /**
   * Created on the thread that builds the activity, so the delayed status restore posted after a
   * delete runs on that thread.
   */
  private final Handler handler = new Handler();
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Non-null only between onServiceConnected and either onServiceDisconnected or onStop; most
   * methods test it before use.
   */
  private AudioService audioService;
  /**
   * Called once the bind started in onStart or startAndBind completes; it reconciles the
   * activity's playlist with the service's playlist.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is cast to ServiceBinder, and its serviceReference yields the service. A null
      // result returns before audioConnected is set, so the activity acts as if unbound.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      if (audioService == null) {
        return;
      }
      audioConnected = true;
      // Sync the UI to the service
      refreshPlayback();
      // With a playlist of our own there are three cases: the service has none, it has the same
      // one, or it has a different one.
      if (playlist != null) {
        // If the service has no playlist, or an idle different one, hand it ours
        Playlist p = audioService.getPlaylist();
        if ((p == null) || (p.size() == 0)) {
          // No playlist is loaded, so load the one we were given
          audioService.setPlaylist(playlist);
          // Stores the same player type value that the bind intent, every play intent and
          // AudioServiceReceiver's filter use.
          audioService.playerType = 2;
        }
        else {
          // Adopting the service's instance means getCurrentIndex and the playback state seen here
          // are the live ones.
          if (playlist.isSamePlaylist(p)) {
            // Same playlist is loaded; use the service's copy
            playlist = p;
          }
          else {
            // Playlists are different; was it because the service was already playing?
            if ((p.playbackState == AudioService.PlaybackState.Preparing) || (p.playbackState == AudioService.PlaybackState.Playing)
                || (p.playbackState == AudioService.PlaybackState.Paused)) {
              // Leave other playlist playing
            }
            else {
              // Replace the previous playlist with the new one
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }
        // Force the menu to update
        supportInvalidateOptionsMenu();
        // When the service is paused on the shown track and its current item matches the
        // playlist's, stopStatusBlink sets the time text blinking to mark the paused state.
        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
            && (audioService.state == AudioService.PlaybackState.Paused)) {
          AudioItem current = playlist.getCurrentItem();
          if ((current != null) && (current.isSameAs(audioService.getCurrentItem()))) {
            stopStatusBlink();
          }
        }
      }
      else {
        // We don't have a playlist; adopt the service's playlist if it belongs to this activity
        Playlist p = audioService.getPlaylist();
        if ((p != null) && (p.size() > 0)) {
          if (audioService.getPlayerType() == 2) {
            String cls = getClass().getName();
            // Matches either when activityClassName equals this class's full name or when the full
            // name contains classNameFragment.
            if (cls.equals(p.activityClassName) || cls.contains(p.classNameFragment)) {
              playlist = p;
              // Shows the track the service is currently on, which also sets trackIndex.
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only drops the reference; the binding itself stays registered until onStop calls
      // unbindService.
      audioConnected = false;
      audioService = null;
    }
  };

  private AudioCacheService cacheService;
  /**
   * Called once the cache service binding completes; it loads the cache files and then refreshes
   * status, position and menus that showTrack could not fill without the service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceReference.get();
      cacheConnected = true;
      if (cacheService != null) {
        // Points the service at the shared cache file and preloads this podcast's file; the LOADED
        // broadcast for either name later triggers refreshMenuItems.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.preloadFile("Podcast38389_cache.dat");
        if (playlist != null) {
          // trackIndex may still be -1 here, in which case getItem is expected to return null and
          // the status and position steps are skipped.
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            // The status label comes from the cache state now that the service can be queried.
            updateStatusFor(item.uri);
            // Restore the saved position unless this track is the one the service is playing
            boolean use = (audioService == null) || !((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
            if (use) {
              restoreCacheProgress(item.uri);
            }
          }
          // The download, cancel and delete items depend on cacheService, so they are recomputed
          // once it is available.
          refreshMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheConnected = false;
      cacheService = null;
    }
  };

  /**
   * Each tick shows or hides the current-time text according to statusBlinkOn and then flips the
   * flag, so the text alternates between visible and invisible.
   */
  private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        currentTimeText.setVisibility((statusBlinkOn)?View.VISIBLE:View.INVISIBLE);
        statusBlinkOn = !statusBlinkOn;
      }
    }
  });

  /**
   * Polls the service once a second while it plays; the chain ends as soon as the service is
   * paused or stopped, seekBar is null (onStop clears it), or the service is unbound.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying())
          || (audioService.isPaused()))) {
        // The seek bar is moved only when the service is on this playlist and on the shown track;
        // while another track plays, the updater keeps rescheduling without touching the UI.
        boolean use = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
            && (audioService.currentTrackIndex == trackIndex);
        if (use) {
          int pos = audioService.getCurrentPosition();
          // Positions of 0 or below are shown as the start, 0:00.
          if (pos > 0) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.formatTime(pos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        // A paused service leaves one final position on screen and stops the polling.
        if (audioService.isPlaying()) {
          // Only reschedule timer if audio is playing
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Attached to the play button and, while nothing plays, to the buttons container; it plays the
   * shown track in the preferred mode.
   */
  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      playTrack(playMode);
      String s = getActivityTitleForAnalytics();
    }
  }

  /**
   * Attached to the pause button and, while the shown track plays, to the buttons container.
   */
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // Fixed type label reported to the base class for analytics.
    return "Podcast Episode";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast38389_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string-array resource rather than from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared NavigationHelper, passing this activity and the string "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    // finish is called first, and then the base class handles the back press as well.
    finish();
    super.onBackPressed();
  }

  /**
   * Handles the ids 11 to 19 that onCreateContextMenu adds. Cases that return true directly skip
   * the trailing analytics call; only the breaking cases (11 with an item, 14 and 15) reach it.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 11: {
        // Download and play
        if (playlist != null) {
          AudioItem playItem = playlist.getItem(trackIndex);
          if (playItem != null) {
            // A fresh request code from IdGenerator keeps this PendingIntent from matching an
            // earlier one that differs only in its extras.
            int rc = IdGenerator.nextId();
            // The PendingIntent from Podcast38389 carries the playlist, track and title, and the
            // cache service receives it together with the autoplay download request.
            PendingIntent clickIntent = Podcast38389.buildPlayPendingIntent(this, playlist, trackIndex, playItem.title, rc);
            // With a bound cache service the download starts directly; otherwise the same request
            // goes as a DOWNLOAD intent with the URL, the autoplay flag and the PendingIntent as
            // extras.
            if (cacheService != null) {
              cacheService.startDownload(getCurrentFileUrl(), false, true, clickIntent);
            }
            else {
              Intent i = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              i.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
              i.putExtra("com.callara.extra.AUTOPLAY", true);
              i.putExtra("com.callara.extra.AUTOPLAY_INTENT", clickIntent);
              startService(i);
            }
            break;
          }
        }
        // Reached when there is no playlist or no item at trackIndex; no download is started, but
        // the item still counts as handled.
        return true;
      }
      case 12: {
        // Download
        if (cacheService != null) {
          cacheService.download(getCurrentFileUrl(), false);
          return true;
        }
        Intent i = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
        i.putExtra("com.callara.extra.AUTOPLAY", false);
        startService(i);
        return true;
      }
      case 13: {
        // Cancel download
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;
      }
      case 14: {
        // Stream
        playTrack(PlayerType.STREAM);
        break;
      }
      case 15: {
        // Play
        playTrack(playMode);
        break;
      }
      case 16: {
        // Pause
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
        return true;
      }
      case 17: {
        // Stop
        if (isPlaylistPlaying()) {
          Intent i = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(i);
        }
        return true;
      }
      case 18: {
        // Rewind
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if ((cacheService != null) && (playlist != null)) {
            // Update cached position immediately
            AudioItem i = playlist.getCurrentItem();
            // The stored position reset to 0 belongs to the playlist's current item, which may
            // differ from the shown track; the seek bar is reset only when the shown track is the
            // one playing.
            if (i != null) {
              cacheService.setLevel(i.uri, 0);
            }
          }
          if ((getSeekBar() != null) && (isPlayingCurrentTrack())) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case 19: {
        // Delete
        if (cacheService != null) {
          cacheService.deleteDownload(getCurrentFileUrl());
          return true;
        }
        Intent i = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        i.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
        startService(i);
        return true;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    // Only the cases that break out of the switch reach this call.
    getActivityTitleForAnalytics();

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcasts stay inside the app process; the receivers registered in onStart use this
    // manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast38389_activity_title);

    // The controls stub is inflated with the episode_controls layout; passing NO_ID as the
    // inflated id lets the inflated root keep the id from its own layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons are looked up only after the stub is inflated, because they live in the inflated
    // layout; registering them for a context menu lets a long press open the playback and download
    // menu.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttons == null) {
      buttons = findViewById(R.id.buttons);
    }
    if (buttons != null) {
      registerForContextMenu(buttons);
    }

    // Resolves the podcast's resource id once per instance.
    if (podcastIndex == -1) {
      podcastIndex = ResourceLookup.getId(this, "com.callara.Podcast38389");
    }

    // Restores the track saved by onSaveInstanceState; it is shown here only if a playlist is
    // already present, otherwise onStart shows it after fetching the playlist.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt(SAVED_TRACK);
      if ((playlist != null) && (trackIndex != -1)) {
        showTrack(trackIndex);
      }
    }

    if ((playlist != null) && (trackIndex == -1)) {
      // We have a playlist but no selected track; take the track from the launching intent
      Intent i = getIntent();
      if (i != null) {
        // -1 is the default when the launching intent has no TRACK_INDEX; showTrack does nothing
        // for an index without an item.
        int playIndex = i.getIntExtra("TRACK_INDEX",  -1);
        playlist = Podcast38389_PlaylistManager.getCurrentPlaylist();
        showTrack(playIndex);
      }
    }

    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // While this activity is in front, the volume keys control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 asks applyTint to take the colour from the toolbar theme.
    applyTint(-1);
  }

  /**
   * Adds an item only when no item with this id exists yet, so no id appears twice in one menu.
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId) {
    if (menu.findItem(id) == null) {
      menu.add(0, id, 0, titleResId);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((cacheService != null) && (playlist != null)) {
      boolean downloadable = false;
      AudioItem item = playlist.getItem(trackIndex);
      // downloadable means the shown item is remote and not yet cached; this chooses between the
      // download-oriented entries and the play entries.
      if ((item != null) && (item.isRemote()) && (!cacheService.isDownloaded(getCurrentFileUrl()))) {
        downloadable = true;
      }

      if (downloadable) {
        // Download entries also need downloadsEnabled and a cache state outside QUEUED,
        // DOWNLOADING, DOWNLOADED and PLAYING.
        if ((downloadsEnabled) && (isDownloadable(getCurrentFileUrl()))) {
          addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileUrl())) {
          addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        boolean addStream = false;
        String filename = getCurrentFileUrl();
        if (cacheService != null) {
          CacheState cacheState = cacheService.getStatus(filename);
          // Stream is offered only when the file is in none of the five listed states; for
          // example, NONE or QUEUED gives a Stream entry, while PAUSED does not.
          addStream = ((cacheState != CacheState.STREAMING) && (cacheState != CacheState.DOWNLOADING)
              && (cacheState != CacheState.DOWNLOADED)
              && (cacheState != CacheState.PLAYING) && (cacheState != CacheState.PAUSED));
        }
        if (addStream) {
          addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
        }
        // isPlayingCurrentTrack is evaluated first and checks audioService for null, so isPlaying
        // is called only on a bound service.
        if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
          addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
          addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else if (audioService == null) {
        // Audio service is not available
        if (!(isPlayingCurrentTrack()) || (!audioService.isPlaying())) {
          addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        }
      }
      else {
        // Audio service is available
        if (!(isPlayingCurrentTrack()) || (!audioService.isPlaying())) {
          // Play is offered unless the service is already playing this very track.
          addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        }
        // Pause appears only while this track is actually playing; Stop also appears while it is
        // paused.
        if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
          addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isPlayingCurrentTrack()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
          addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      // Rewind is offered when the seek bar shows a position above 0, whether that position is
      // live or restored from the cache.
      if ((seekBar != null) && (seekBar.getProgress() > 0)) {
        // We have saved progress in the seek bar, so offer a Rewind menu item
        addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
      }

      // Delete is offered for any cached file, whichever branch above ran.
      if (cacheService.isDownloaded(getCurrentFileUrl())) {
        addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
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

    if (showShareItem) {
      // Show the share item in the toolbar
      MenuItem miShare = menu.findItem(R.id.share);
      if (miShare != null) {
        miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (miShare != null) {
          miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          // The icon lets the always-shown share action appear in the toolbar.
          miShare.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      // Share action is completely disabled
      menu.removeItem(R.id.share);
    }

    // Hands the inflater and menu to the base class's three-argument variant, whose result is
    // returned.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Retries loading the content ad into the same layout when the base class signals a delayed
    // load.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    if (statusBlinker != null) {
      // Stops the blink timer so it does not keep firing after the activity is destroyed.
      statusBlinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist p = Podcast38389_PlaylistManager.getCurrentPlaylist();
      if (p != null) {
        playlist = p;
      }
      int playIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (playIndex != -1) {
        showTrack(playIndex);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent = null;

    switch (item.getItemId()) {
      case R.id.download: {
        // The options-menu download never autoplays.
        boolean autoPlay = false;
        if (cacheService != null) {
          cacheService.download(getCurrentFileUrl(), autoPlay);
        }
        else {
          Intent i = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
              AudioCacheService.class);
          i.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
          i.putExtra("com.callara.extra.AUTOPLAY", autoPlay);
          startService(i);
        }
        return true;
      }
      case R.id.cancel_download: {
        // Cancel acts only through the bound cache service.
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;
      }
      case R.id.delete: {
        if (cacheService != null) {
          cacheService.deleteDownload(getCurrentFileUrl());
        }
        else {
          Intent i = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(),
              AudioCacheService.class);
          i.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
          startService(i);
        }
        return true;
      }
      case R.id.goto_current_track: {
        if (playlist != null) {
          // -1 means the playlist has no current track, and a toast says so.
          int index = playlist.getCurrentIndex();
          if (index != -1) {
            showTrack(index);
            return true;
          }
          else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      }
      case R.id.share: {
        // The text starts as the activity title. If there is a playlist but no item at trackIndex,
        // it becomes empty. Otherwise it is the item title, optional details in parentheses, and
        // the item URI.
        String s = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            s = audioItem.title;
            String artist = audioItem.artist;
            String composer = audioItem.artist;
            String pubDate = audioItem.date;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasComposer = (composer != null) && (composer.length() > 0);
            boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);
            // Example: title T with no artist and a date string that DateParser cannot parse gives
            // "T () " followed by the URI, because the parentheses are added before parsing is
            // tried.
            if (hasArtist || hasComposer || hasPubDate) {
              s += " (";
              if (hasArtist) {
                s += artist;
                if (hasComposer) {
                  s += ", " + composer;
                }
                if (hasPubDate) {
                  Date d = DateParser.parse(pubDate);
                  if (d != null) {
                    // The date is shown abbreviated, without the time, in the device's locale
                    // format.
                    s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasComposer) {
                s += composer;
                if (hasPubDate) {
                  Date d = DateParser.parse(pubDate);
                  if (d != null) {
                    s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasPubDate) {
                Date d = DateParser.parse(pubDate);
                if (d != null) {
                  s += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              s += ")";
            }
            // Append the link to the audio file
            s += " " + audioItem.uri;
          }
          else {
            s = "";
          }
        }

        // A plain-text ACTION_SEND intent; the listening_to string wraps the composed text.
        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, s));
        break;
      }
      case R.id.preferences: {
        // Opens the podcast preferences screen, where the default play mode read in onStart is
        // set.
        intent = new Intent(this, PodcastPreferences.class);
        break;
      }
      case R.id.rewind: {
        // Rewind is the same as context item 18: seek to 0, reset the stored level of the
        // playlist's current item, and reset the seek bar only if the shown track is the one
        // playing.
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if ((cacheService != null) && (playlist != null)) {
            // Update cached position immediately
            AudioItem i = playlist.getCurrentItem();
            if (i != null) {
              cacheService.setLevel(i.uri, 0);
            }
          }
          if ((getSeekBar() != null) && (isPlayingCurrentTrack())) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case R.id.stop: {
        // Stop is sent only while the service holds this playlist.
        if (isPlaylistPlaying()) {
          Intent i = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(i);
        }
        return true;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }

    startActivity(intent);
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoTrackItem != null) {
      if ((playlist != null) && (audioService != null)) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int current = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(samePlaylist && (current != -1) && (current != trackIndex));
      }
      else {
        gotoTrackItem.setVisible(false);
      }
    }
    // Download items are considered only when downloads are enabled, the cache service is bound
    // and a playlist exists; otherwise all three are hidden.
    if ((downloadsEnabled) && (cacheService != null) && (playlist != null)) {
      boolean downloadable = false;
      String url = getCurrentFileUrl();
      AudioItem item = playlist.getItem(trackIndex);
      if ((item != null) && (item.isRemote()) && (!cacheService.isDownloaded(url))) {
        downloadable = true;
      }
      if (downloadItem != null) {
        downloadItem.setVisible(downloadable && isDownloadable(url));
      }
      if (cancelDownloadItem != null) {
        // Here Cancel is shown for files that are queued or downloading.
        cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
      }
      if (deleteItem != null) {
        // Delete is shown whenever the file is cached.
        deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUrl()));
      }
    }
    else {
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

    // The base class gets the final say on the prepared menu.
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
    savedInstanceState.putInt(SAVED_TRACK, trackIndex);
  }

  @Override
  public void onStart() {
    super.onStart();

    // A playlist kept from an earlier start or from onNewIntent is not replaced.
    if (playlist == null) {
      playlist = Podcast38389_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      // Show the selected track, or the one referenced by the launching intent
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
      else {
        Intent i = getIntent();
        if (i != null) {
          int playIndex = i.getIntExtra("TRACK_INDEX",  -1);
          if (playIndex != -1) {
            showTrack(playIndex);
          }
        }
      }
    }

    // Reading the preference on each start means changes made on the preferences screen take
    // effect on return.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Initiate the connection to the AudioService
    if ((audioConnected == false) && (!audioBindPending)) {
      audioBindPending = true;
      Intent i = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
      i.putExtra("com.callara.extra.PLAYER_TYPE", 2);
      bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Initiate the connection to the AudioCacheService
    if ((!cacheConnected) && (!cacheBindPending)) {
      cacheBindPending = true;
      Intent i = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is both started and bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises its priority while bound.
      startService(i);
      bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((cacheConnected) && (cacheService != null)) {
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadFile("Podcast38389_cache.dat");
    }

    // Register the broadcast receivers
    if (audioReceiver == null) {
      IntentFilter f = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
      f.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
      f.addAction("com.callara.broadcast.POSITION_CHANGED");
      f.addAction("com.callara.broadcast.TRACK_CHANGED");
      f.addAction("com.callara.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, f);
      }
    }
    if (downloadReceiver == null) {
      IntentFilter f = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
      f.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
      f.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
      f.addAction("com.callara.FileDownloader.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) {
        broadcastManager.registerReceiver(downloadReceiver, f);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter f = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
      f.addAction("com.callara.AudioCache.broadcast.LOADED");
      f.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
      f.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
      f.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
      f.addAction("com.callara.AudioCache.broadcast.DELETED");
      f.addAction("com.callara.AudioCache.broadcast.CANCELLED");
      f.addAction("com.callara.AudioCache.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, f);
      }
    }

    // Usually runs before the services connect, in which case it does nothing; onServiceConnected
    // calls it again.
    refreshPlayback();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Saves the cache before cacheService is cleared below; the call receives the reference as it
    // stands, which may be null.
    AudioCacheService.saveCache(this, cacheService);

    // Disconnect from services and BroadcastReceivers
    if (audioConnected || audioBindPending) {
      unbindService(audioConnection);
      audioConnected = false;
      audioBindPending = false;
      audioService = null;
    }
    // The cache binding is released only when it has connected.
    if (cacheConnected) {
      unbindService(cacheConnection);
      cacheConnected = false;
      cacheBindPending = false;
      cacheService = null;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloadReceiver != null) {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // These views are dropped so they are looked up again; the other cached views are kept.
    statusText = null;
    seekBar = null;
  }

  @Override
  protected void setContentView() {
    // Supplies the layout that the base class installs as the content view.
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      // Sets the toolbar colour as the background of the music controls and the episode header.
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }

      LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
      if (header != null) {
        header.setBackgroundColor(toolbarColor);
      }
    }
    applyTint(textColor);
  }

  /**
   * Resolves the tint colour and applies it to the play and pause icons and to five text views.
   * For -1, the toolbar theme's text colour is used; if the theme attribute resolves to 0,
   * tintColor keeps its previous value.
   */
  private void applyTint(int color) {
    if (color == -1) {
      int tintTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (tintTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tintTheme));
        tintColor = color;
      }
    }
    else {
      tintColor = color;
    }

    ImageView v = (ImageView)findViewById(R.id.play);
    if (v != null) {
      // SRC_IN keeps the icon's shape (its alpha) and replaces its colours with the tint.
      v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView t = (TextView)findViewById(R.id.time_current);
    if (t != null) {
      t.setTextColor(tintColor);
    }
    t = (TextView)findViewById(R.id.status_text);
    if (t != null) {
      t.setTextColor(tintColor);
    }
    t = (TextView)findViewById(R.id.time_total);
    if (t != null) {
      t.setTextColor(tintColor);
    }
    t = (TextView)findViewById(R.id.track_text);
    if (t != null) {
      t.setTextColor(tintColor);
    }
    t = (TextView)findViewById(R.id.date_text);
    if (t != null) {
      t.setTextColor(tintColor);
    }
  }

  /**
   * Looks the seek bar up lazily, because onStop clears the field.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Returns the seek bar's progress, or 0 without a seek bar; playTrack sends it as the start
   * position and stores it as the file's level.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    else {
      return 0;
    }
  }

  /**
   * Unbound means NONE, which makes showTrack hide the download progress.
   */
  private CacheState getCacheState(String filename) {
    if (cacheService  != null) {
      return cacheService.getStatus(filename);
    }

    return CacheState.NONE;
  }

  /**
   * Looks the download progress bar up lazily, then hides it.
   */
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex. Every broadcast
   * filter compares against this value, and the menus pass it to the cache service.
   */
  private String getCurrentFileUrl() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }

    return "";
  }

  /**
   * Null or empty names never match, so nothing counts as the current file until a track with a
   * URI is shown.
   */
  private boolean isCurrentFile(String filename) {
    return ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUrl())));
  }

  /**
   * Without a bound cache service this always returns false.
   */
  private boolean isQueuedOrDownloading(String fileUrl) {
    if (cacheService == null) return false;

    CacheState state = cacheService.getStatus(fileUrl);
    return ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING));
  }

  /**
   * A file is downloadable unless it is queued, downloading, downloaded or playing. For example,
   * NONE or PAUSED gives true, DOWNLOADED gives false, and without a bound cache service the
   * result is false.
   */
  private boolean isDownloadable(String fileUrl) {
    if (cacheService == null) return false;

    CacheState state = cacheService.getStatus(fileUrl);
    return ((state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING)
        && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING));
  }

  /**
   * Unlike isQueuedOrDownloading, a QUEUED state gives false here.
   */
  private boolean isDownloading(String fileUrl) {
    if (cacheService == null) return false;

    CacheState state = cacheService.getStatus(fileUrl);
    return (state == CacheState.DOWNLOADING);
  }

  private boolean isPlaylistPlaying() {
    // True if the service holds this activity's playlist
    return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }

  /**
   * Like isPlaylistPlaying, but the service's current track index must also equal the shown track.
   */
  private boolean isPlayingCurrentTrack() {
    return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
        && (audioService.currentTrackIndex == trackIndex));
  }

  /**
   * Looks only at the playlist's own current index; the service is not consulted.
   */
  private boolean isCurrentTrack() {
    return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
  }

  /**
   * Does nothing unless the service is bound and on the shown track of this playlist. The cache
   * state is marked PAUSED before the PAUSE intent goes out.
   */
  private void pausePlayback() {
    if (audioService != null) {
      boolean newTrackPlaying = false;
      if (playlist != null) {
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
          newTrackPlaying = true;
        }
      }
      if (newTrackPlaying) {
        if (cacheService != null) {
          cacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
        }
        // Pause the playing track
        startService(new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
      }
    }
  }

  /**
   * Plays the shown track. Local files and assets play directly. A remote item plays from the
   * cache if it is downloaded, streams in STREAM mode, or is downloaded with autoplay if it is
   * downloadable. Any other case does nothing.
   */
  private void playTrack(PlayerType playMode) {
    // Requires a playlist and a valid trackIndex; otherwise nothing happens.
    if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
      if (audioService != null) {
        // The service receives this playlist and is activated before the branch is chosen, even
        // when the branch then does nothing.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }
      AudioItem playItem = playlist.getItem(trackIndex);
      if (playItem != null) {
        // Items that are neither local, nor assets, nor remote fall through without playing.
        if (!playItem.isLocalFile() && !playItem.isAsset()) {
          if (playItem.isRemote()) {
            if (cacheService != null) {
              if (cacheService.isDownloaded(playItem.uri)) {
                // Play the cached copy
                Intent i = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                i.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                // The start position comes from the seek bar and is also stored as the file's
                // level, so a stored or user-dragged position is resumed.
                int seekPos = getSeekPosition();
                i.putExtra("com.callara.extra.SEEK_TO", seekPos);
                cacheService.setLevel(playItem.uri, seekPos);
                // The label reads STREAMING only when the service's current item is this file and
                // it is streaming; otherwise it reads PLAYING.
                setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
                startAndBind(i);
                return;
              }
              if (playMode == PlayerType.STREAM) {
                Intent i = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                i.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                int seekPos = getSeekPosition();
                i.putExtra("com.callara.extra.SEEK_TO", seekPos);
                cacheService.setLevel(playItem.uri, seekPos);
                // The opposite choice: PLAYING when the service is already playing this file from
                // its cached copy, otherwise STREAMING.
                setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingCachedFile()) ? CacheState.PLAYING : CacheState.STREAMING);
                startAndBind(i);
                return;
              }
              if (isDownloadable(playItem.uri)) {
                // Download first, then play
                String url = playItem.uri;
                if ((url != null) && (url.length() > 0)) {
                  // Downloading needs external storage; without it a toast explains why nothing
                  // started.
                  if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setLevel(playItem.uri, getSeekPosition());
                    // A false result from download means the request was not accepted and is
                    // reported with a toast.
                    if (!cacheService.download(url, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                  }
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
                return;
              }
            }
            else {
              // A remote item cannot be played without the cache service, so only a toast is
              // shown.
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
          }
        }
        else {
          // Local and asset items skip the cache checks; the cache level is stored only when the
          // service is bound.
          Intent i = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          i.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
          i.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          int seekPos = getSeekPosition();
          i.putExtra("com.callara.extra.SEEK_TO", seekPos);
          if (cacheService != null) {
            cacheService.setLevel(playItem.uri, seekPos);
          }
          setStatusText(CacheState.PLAYING);
          startAndBind(i);
        }
      }
    }
  }

  /**
   * Shows the goto item when the service holds this playlist and its current index is not the
   * shown track, and invalidates the menu only when the visibility actually changes.
   */
  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean visible = gotoTrackItem.isVisible();
      boolean shouldBeVisible = ((audioService != null) && (trackIndex != -1) && (isPlaylistPlaying())
          && (!isCurrentTrack()));
      if (visible != shouldBeVisible) {
        gotoTrackItem.setVisible(shouldBeVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Syncs the seek bar, time texts and play/pause buttons with the service. It does nothing while
   * the seek bar is missing or the service is unbound. The live position is used when the service
   * is prepared on the shown track; otherwise the cache's stored position is used.
   */
  private void refreshPlayback() {
    // The seek bar is fetched again on each call, because onStop clears it.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if ((seekBar != null) && (audioService != null)) {
      // If same playlist, grab the service position and start the progress updater
      boolean sameTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
          && (audioService.currentTrackIndex == trackIndex));
      String s = null;
      if ((audioService.isPrepared()) && (sameTrack)) {
        int duration = audioService.getDuration();
        // The seek bar maximum comes from the service's duration, so progress values are in the
        // service's position units.
        seekBar.setMax(duration);
        int pos = audioService.getCurrentPosition();
        if (pos > 0) {
          seekBar.setProgress(pos);
          s = TimeFormatter.formatTime(pos);
        }
        else {
          seekBar.setProgress(0);
          s = "0:00";
        }
        setCurrentTime(s);
        duration = audioService.getDuration();
        setTotalTime((duration > 0)?TimeFormatter.formatTime(duration):"0:00");
        // Starts the once-a-second progressUpdater chain only while audio plays.
        if (audioService.isPlaying()) {
          // Only iterate if playing
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        // Not playing this track; show the saved cache position if there is one

        // Get the audio file associated with the current track (if any)
        AudioItem item = null;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        }

        // Without a cache service or an item, the bar goes to 0 and the time text is left as it
        // was.
        if ((cacheService != null) && (item != null)) {
          int pos = cacheService.getPosition(item.uri);
          if (pos > 0) {
            seekBar.setProgress(pos);
            s = TimeFormatter.formatTime(pos);
          }
          else {
            seekBar.setProgress(0);
            s = "0:00";
          }
          setCurrentTime(s);
        }
        else {
          seekBar.setProgress(0);
        }
      }

      // Set thumb dragging listener
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags act. A drag seeks the service only when it is on this track, and it
          // always stores the new level, so a later playTrack starts from the dragged position.
          if (fromUser && (audioService != null)) {
            if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatTime(progress));
            if (cacheService != null) {
              cacheService.setLevel(getCurrentFileUrl(), progress);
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
      // The pause button shows only while the service is playing the shown track.
      updatePlayPauseButtons(((audioService.isPlaying()) && (sameTrack)));
    }
  }

  /**
   * Does nothing while the cache service is unbound.
   */
  private void updateStatusFor(String fileName) {
    if (cacheService != null) {
      CacheState cacheState = cacheService.getStatus(fileName);
      setStatusText(cacheState);
    }
  }

  /**
   * Prefers the cache service's state and falls back to the given state when the cache reports
   * NONE or is unbound. For example, unbound with PLAYING gives PLAYING, and a cache reporting
   * DOWNLOADED gives DOWNLOADED.
   */
  private CacheState resolveCacheState(String fileName, CacheState state) {
    CacheState newState = state;
    if (cacheService != null) {
      newState = cacheService.getStatus(fileName);
    }
    else {
      newState = CacheState.NONE;
    }
    if (newState == CacheState.NONE) {
      newState = state;
    }

    return newState;
  }

  /**
   * Swaps the visible button and points the buttons container's click at the matching listener, so
   * tapping the area pauses while playing and plays otherwise.
   */
  private void updatePlayPauseButtons(boolean playing) {
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (buttons == null) {
      buttons = findViewById(R.id.buttons);
    }
    if (buttons != null) {
      if (playing) {
        buttons.setOnClickListener(pauseClickListener);
      }
      else {
        buttons.setOnClickListener(playClickListener);
      }
    }
    if (playButton != null) {
      playButton.setVisibility((playing)?View.GONE:View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility((playing)?View.VISIBLE:View.GONE);
    }
  }

  /**
   * Brings the download, cancel and delete items up to date from the cache state and invalidates
   * the menu only if one of them changed.
   */
  private void refreshMenuItems() {
    boolean updated = false;
    if ((cacheService == null) || (playlist == null)) {
      // Hide the download-related menu items
      if ((downloadItem != null) && (downloadItem.isVisible())) {
        downloadItem.setVisible(false);
        updated = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
        cancelDownloadItem.setVisible(false);
        updated = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible())) {
        deleteItem.setVisible(false);
        updated = true;
      }
    }
    else {
      String url = getCurrentFileUrl();

      boolean downloadable = false;
      AudioItem item = playlist.getItem(trackIndex);
      if ((item != null) && (item.isRemote()) && (!cacheService.isDownloaded(url))) {
        downloadable = true;
      }
      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean shouldBeVisible = ((downloadable) && (isDownloadable(url)));
        if (visible != shouldBeVisible) {
          downloadItem.setVisible(shouldBeVisible);
          updated = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        // Here Cancel is tied to an active download only; a queued file does not show it.
        boolean shouldBeVisible = ((downloadable) && (isDownloading(url)));
        if (visible != shouldBeVisible) {
          cancelDownloadItem.setVisible(shouldBeVisible);
          updated = true;
        }
      }
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean shouldBeVisible = cacheService.isDownloaded(getCurrentFileUrl());
        if (visible != shouldBeVisible) {
          deleteItem.setVisible(shouldBeVisible);
          updated = true;
        }
      }
    }

    if (updated) {
      // Tell the framework the menu needs to be redrawn to show the new state
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Makes index the shown track and fills in the header, time, status, menus and playback
   * controls. It returns without changes when there is no playlist or no item at index, so
   * trackIndex keeps its old value.
   */
  private void showTrack(int index) {
    if (playlist == null) return;

    AudioItem item = playlist.getItem(index);
    if (item == null) {
      return;
    }

    trackIndex = index;

    String title = item.title;
    String description = item.description;
    String pubDate = "";
    // Parsed dates are shown relative to now with minute resolution and abbreviations; a date
    // DateParser cannot parse is shown as stored.
    if (item.date != null && item.date.length() > 0) {
      // Show the publication date relative to now
      Date date = DateParser.parse(item.date);
      Date now = new Date();
      if (date != null) {
        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      }
      else {
        pubDate = item.date;
      }
    }

    TextView titleText = (TextView)findViewById(R.id.title_text);
    if (titleText != null) {
      titleText.setText(title);
    }
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if ((trackIndex != -1) && (playlist != null)){
      // The position is shown 1-based; trackIndex 0 in a playlist of 10 passes 1 and 10 to x_of_y.
      String s = getString(R.string.x_of_y, (trackIndex+1), playlist.size());
      if (trackText != null) {
        trackText.setText(s);
        trackText.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (trackText != null) {
        trackText.setVisibility(View.GONE);
      }
    }
    TextView pubDateText = (TextView)findViewById(R.id.date_text);
    if ((pubDate != null) && (pubDate.length() > 0)) {
      if (pubDateText != null) {
        pubDateText.setText(pubDate);
        pubDateText.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (pubDateText != null) {
        pubDateText.setVisibility(View.GONE);
      }
    }

    TextView descriptionText = (TextView)findViewById(R.id.description_text);
    if (descriptionText != null) {
      // A null description shows the no_description placeholder.
      descriptionText.setText((description != null)?description:getString(R.string.no_description));
    }

    TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
    View artistUnderlineView = findViewById(R.id.artist_line);
    TextView composerText = (TextView)findViewById(R.id.artist_text);
    String composer = "";
    if (composer.length() > 0) {
      if (artistHeadingText != null) {
        artistHeadingText.setVisibility(View.VISIBLE);
      }
      if (artistUnderlineView != null) {
        artistUnderlineView.setVisibility(View.VISIBLE);
      }
      if (composerText != null) {
        composerText.setText(composer);
        composerText.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (artistHeadingText != null) {
        artistHeadingText.setVisibility(View.GONE);
      }
      if (artistUnderlineView != null) {
        artistUnderlineView.setVisibility(View.GONE);
      }
      if (composerText != null) {
        composerText.setVisibility(View.GONE);
      }
    }

    updateStatusFor(item.uri);
    // The download progress bar stays visible only while this file is downloading.
    if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
      hideDownloadProgress();
    }
    // item.duration is in seconds; the seek bar maximum is scaled to milliseconds, so 90 seconds
    // gives a maximum of 90000.
    if (item.duration > 0) {
      setTotalTime(TimeFormatter.formatSeconds(item.duration));
      if (getSeekBar() != null) {
        seekBar.setMax(item.duration * 1000);
      }
    }
    // Show the saved position for this track
    restoreCacheProgress(item.uri);

    updateGotoTrackItem();
    refreshMenuItems();

    // Runs after the stored position is applied, so a live playback state can override it.
    syncPlaybackState();

    String s = getActivityTitleForAnalytics();
    s = "Podcast (" + ResourceLookup.getName(this, podcastIndex) + ")";
  }

  /**
   * Shows the position stored for fileName, or 0:00 when none above 0 is stored; does nothing
   * while the cache service is unbound.
   */
  private void restoreCacheProgress(String fileName) {
    if (cacheService != null) {
      int pos = cacheService.getPosition(fileName);
      // Only positions above 0 are applied; otherwise the seek bar shows the start.
      if ((pos > 0) && (getSeekBar() != null)) {
        seekBar.setProgress(pos);
        String s = TimeFormatter.formatTime(pos);
        setCurrentTime(s);
      }
      else if (getSeekBar() != null) {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
    }
  }

  /**
   * Looks the current-time view up lazily and ignores the call if the layout has no such view.
   */
  private void setCurrentTime(String time) {
    if (currentTimeText == null) {
      currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  /**
   * STOPPED and READY clear the label; every other state shows its label from CacheState.getLabel.
   */
  private void setStatusText(CacheState status) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if ((status == CacheState.STOPPED) || (status == CacheState.READY)) {
        // No status text for stopped or ready files
        statusText.setText("");
      }
      else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  /**
   * Shows free text, such as buffering, download progress or errors, in the same view
   * setStatusText uses.
   */
  private void setStatusMessage(String text) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(text);
    }
  }

  /**
   * Mirrors the service's playback state for the shown track; it does nothing while the service is
   * unbound.
   */
  private void syncPlaybackState() {
    if (audioService == null) return;
    // Another track in the player leaves this one stopped.
    if (!isPlayingCurrentTrack()) {
      updatePlayPauseButtons(false);
      startStatusBlink();
      return;
    }

    // The buttons follow the service's playing flag, and the label and blinking follow its
    // playback state.
    updatePlayPauseButtons(audioService.isPlaying());
    // A state outside the four handled below leaves the status text unchanged.
    AudioService.PlaybackState state = audioService.getPlaybackState();
    if (state == AudioService.PlaybackState.Playing) {
      refreshPlayback();
      startStatusBlink();
      String fileName = getCurrentFileUrl();
      CacheState cacheStatus = resolveCacheState(fileName, CacheState.PLAYING);
      setStatusText(cacheStatus);
    }
    else if (state == AudioService.PlaybackState.Paused) {
      // Stay in Paused state if we move off the screen and back
      stopStatusBlink();
      setStatusText(CacheState.PAUSED);
    }
    else if (state == AudioService.PlaybackState.Preparing) {
      startStatusBlink();
      // Show buffering unless the file is already cached
      if (playlist != null) {
        AudioItem playItem = playlist.getItem(trackIndex);
        if (playItem != null && playItem.isRemote()) {
          if ((cacheService == null) || (!cacheService.isDownloaded(playItem.uri))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
    else if (state == AudioService.PlaybackState.Stopped) {
      // A stopped player shows the file's saved position and its cache state, or STOPPED.
      resetSeekBar();
      restoreCacheProgress(getCurrentFileUrl());
      startStatusBlink();
      String fileName = getCurrentFileUrl();
      CacheState cacheStatus = resolveCacheState(fileName, CacheState.STOPPED);
      setStatusText(cacheStatus);
    }
  }

  /**
   * Resets the bar and the time text to the start, looking the bar up if needed.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Sends the play intent, then binds if not yet connected so onServiceConnected syncs the UI;
   * when already connected, the UI is synced at once.
   */
  private void startAndBind(Intent i) {
    startService(i);
    if (audioConnected == false) {
      audioBindPending = true;
      bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      // Sync the UI to the service
      refreshPlayback();
    }
  }

  // Stops the blinking and keeps the current time visible
  private void startStatusBlink() {
    if ((statusBlinker != null) && (currentTimeText != null)) {
      statusBlinker.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  // Starts blinking the current time
  private void stopStatusBlink() {
    if (statusBlinker != null) {
      statusBlinker.start();
    }
  }

  /**
   * Receives AudioService broadcasts while the activity is started. State changes for other items
   * reset the controls, position updates apply only to the shown file, and track changes follow
   * the service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.callara.extra.STATE");
        int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
        AudioItem item = (AudioItem)intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

        // Any mismatch (another player type, no playlist, no item, the playlist's current index
        // not the shown track, or a different item) makes the controls look stopped.
        if ((playerType != 2)
            || (playlist == null)
            || (item == null)
            || (playlist.getCurrentIndex() != trackIndex)
            || (item.isSameAs(playlist.getCurrentItem()) == false)) {
          // Not the item shown here; reset the controls
          resetSeekBar();
          updatePlayPauseButtons(false);
          startStatusBlink();
          return;
        }

        // valueOf throws IllegalArgumentException for a name with no matching constant and
        // NullPointerException for a missing state extra.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
        updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
        if (newState == AudioService.PlaybackState.Playing) {
          refreshPlayback();
          startStatusBlink();
          String fileName = getCurrentFileUrl();
          CacheState cacheStatus = resolveCacheState(fileName, CacheState.PLAYING);
          setStatusText(cacheStatus);
        }
        else if (newState == AudioService.PlaybackState.Paused) {
          // Stay in Paused state if we leave the screen and come back
          stopStatusBlink();
          CacheState fileStatus = CacheState.PAUSED;
          setStatusText(fileStatus);
        }
        else if (newState == AudioService.PlaybackState.Stopped) {
          resetSeekBar();
          startStatusBlink();
          String fileName = getCurrentFileUrl();
          CacheState cacheStatus = resolveCacheState(fileName, CacheState.STOPPED);
          setStatusText(cacheStatus);
        }
        else if (newState == AudioService.PlaybackState.Preparing) {
          startStatusBlink();
          // Show buffering unless the file is already cached
          if (playlist != null) {
            AudioItem playItem = playlist.getItem(trackIndex);
            if (playItem != null && playItem.isRemote()) {
              if ((cacheService == null) || (!cacheService.isDownloaded(playItem.uri))) {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }

        // Once playback really starts, the goto item is re-evaluated.
        if (newState == AudioService.PlaybackState.Playing) {
          updateGotoTrackItem();
        }
      }
      else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
        // Update the UI with the currently played file's new position
        String fileName = intent.getStringExtra("com.callara.extra.FILE");
        if (fileName != null) {
          // Only the shown file's position is applied; it is also stored as the file's level so a
          // later visit resumes from it.
          boolean fileMatch = isCurrentFile(fileName);
          if (fileMatch) {
            int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
            if (getSeekBar() != null) {
              seekBar.setProgress(seekPosition);
              setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }

            if (cacheService != null) {
              cacheService.setLevel(fileName, seekPosition);
            }
          }
        }
      }
      else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to do
      }
      else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
        // Update the track number
        int currentTrack = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
        // Follows the service to its new track only when it holds this playlist; for example,
        // moving from track 4 to 5 makes showTrack(5) run here.
        if (currentTrack != trackIndex && isPlaylistPlaying()) {
          showTrack(currentTrack);
        }
      }
      else if ("com.callara.broadcast.ERROR".equals(action)) {
        // Errors are shown only while the service is bound.
        if (audioService != null) {
          setStatusText(CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Receives AudioCacheService broadcasts. Apart from LOADED, which matches the two cache file
   * names, each action is acted on only when its URI or file equals the shown file's URL.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
        if (fileName != null) {
          // Either of the two files set up in the connection callback counts.
          if (fileName.equals("audio_cache.dat")
              || (fileName.equals("Podcast38389_cache.dat"))) {
            refreshMenuItems();
          }
        }
      }
      else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0) {
          if (downloadUrl.equals(getCurrentFileUrl())) {
            refreshMenuItems();
          }
        }
      }
      else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0) {
          if (downloadUrl.equals(getCurrentFileUrl())) {
            hideDownloadProgress();
            refreshMenuItems();
            // A finished or already-cached download switches the label to DOWNLOADED and hides the
            // progress bar.
            setStatusText(CacheState.DOWNLOADED);

            boolean isServiceReady = (downloadUrl != null) && (cacheService != null)
              && (playlist != null);
            if (isServiceReady) {
              // Store the current playback position along with the downloaded status
              int seekPosition = -1;
              // -1 marks "no live position"; when this track is playing or paused, the live
              // position is stored together with the DOWNLOADED state, otherwise only the state is
              // set.
              if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                seekPosition = audioService.getCurrentPosition();
              }

              if (seekPosition != -1) {
                cacheService.setLevelWithStatus(downloadUrl, seekPosition, CacheState.DOWNLOADED);
              }
              else {
                cacheService.setStatus(downloadUrl, CacheState.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
        String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0) {
          if (downloadUrl.equals(getCurrentFileUrl())) {
            // The deleted message is shown first and replaced after 4500 ms with the state read at
            // that time: PLAYING or PAUSED from the service, otherwise the cache state.
            setStatusMessage(context.getString(R.string.status_deleted));
            if (handler != null) {
              // Restore the normal status after a delay
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      setStatusText(CacheState.PLAYING);
                    }
                    else if (audioService.isPaused()) {
                      setStatusText(CacheState.PAUSED);
                    }
                    else if (cacheService != null) {
                      setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                    }
                  }
                  else if (cacheService != null) {
                    setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                  }
                  refreshMenuItems();
                }}, 4500);
            }
            // The toast confirms the deletion in addition to the temporary status text.
            Toast.makeText(Podcast38389_Episode.this, context.getString(R.string.downloaded_file_deleted),
                Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
        String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0) {
          if (downloadUrl.equals(getCurrentFileUrl())) {
            // Tell the user we cancelled the download
            setStatusText(CacheState.CANCELLED);
            refreshMenuItems();
          }
        }
      }
      else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
        String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0) {
          if (downloadUrl.equals(getCurrentFileUrl())) {
            // Show the error to the user to explain why the download failed
            String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
            if ((errorMessage!= null) && (errorMessage.length() > 0)) {
              // The service's error message is shown inside the error_message string; without one,
              // the generic ERROR label appears.
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            }
            else {
              setStatusText(CacheState.ERROR);
            }
            refreshMenuItems();
          }
        }
      }
      else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String fileName = intent.getStringExtra("com.callara.extra.FILE");
        if (fileName != null && fileName.length() > 0) {
          if (fileName.equals(getCurrentFileUrl())) {
            String newCacheState = intent.getStringExtra("com.callara.extra.STATUS");
            if (newCacheState != null) {
              // valueOf throws IllegalArgumentException if the status name matches no CacheState
              // constant.
              CacheState cacheState = CacheState.valueOf(newCacheState);
              setStatusText(cacheState);
              refreshMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Receives FileDownloader broadcasts and updates the status text and download progress bar for
   * the shown file's URL only.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0) {
          if (downloadUrl.equals(getCurrentFileUrl())) {
            long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
            long estimatedFileSize = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
            // A known total gives a byte-progress message and a progress bar; a total of 0 or less
            // gives only the downloaded byte count.
            if (estimatedFileSize > 0l) {
              // We know how large the file is; show progress against the total
              setStatusMessage(TimeFormatter.formatProgress(context, progress,
                  estimatedFileSize, context.getString(R.string.downloading_x_of_y_bytesize)));

              // Both values pass through the same toProgressValue conversion, so the bar's
              // progress and maximum are on one scale; the bar hides once the level reaches the
              // maximum.
              int max = TimeFormatter.toProgressValue(estimatedFileSize);
              int level = TimeFormatter.toProgressValue(progress);
              if (downloadProgress == null) {
                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
              }
              if (downloadProgress != null) {
                downloadProgress.setMax(max);
                downloadProgress.setProgress(level);
                downloadProgress.setVisibility((level < max)?View.VISIBLE:View.GONE);
              }
            }
            else {
              // Size unknown; show bytes downloaded so far
              setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
            }
            // The menus are refreshed on every progress event, so Cancel and Download follow the
            // download state.
            refreshMenuItems();
          }
        }
      }
      else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0) {
          if (downloadUrl.equals(getCurrentFileUrl())) {
            // Tell the user we cancelled the download
            setStatusText(CacheState.CANCELLED);
            // A cancelled download hides the progress bar and shows the CANCELLED label.
            hideDownloadProgress();
            refreshMenuItems();
          }
        }
      }
      else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
        String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (downloadUrl != null && downloadUrl.length() > 0) {
          if (downloadUrl.equals(getCurrentFileUrl())) {
            // Show the error to the user to explain why the download failed
            String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
            if ((errorMessage!= null) && (errorMessage.length() > 0)) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            }
            else {
              setStatusText(CacheState.ERROR);
            }
            // On error the progress bar is hidden whichever message is shown, and the menus are
            // refreshed.
            hideDownloadProgress();
            refreshMenuItems();
          }
        }
      }
    }
  }
}
