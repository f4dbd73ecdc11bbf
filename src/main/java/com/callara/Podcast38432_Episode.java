/*
 * Shows one podcast episode from a loaded playlist and drives its playback and offline caching
 * through AudioService and AudioCacheService. onStart loads the playlist, shows the track, binds
 * both services and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters, so the service references are null outside the started lifecycle. Service
 * callbacks, receivers and menu handlers all feed shared helpers such as updateStatusText,
 * updateMenuItems, setupSeekBar and showTrack, which read the shared playlist, trackIndex,
 * audioService and audioCacheService fields. Playback commands go to AudioService as started
 * intents, while downloads and deletes call AudioCacheService directly when it is bound and
 * otherwise fall back to intents.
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
 * The screen reflects the service's playback only when two things match: its playlist is the same
 * as the service's playlist, and trackIndex equals the service's current track. Otherwise it shows
 * saved cache progress and the idle play button.
 */
public class Podcast38432_Episode extends AndromoActivity
{
  /**
   * Gates the download and download-and-play context entries and, in onPrepareOptionsMenu, whether
   * the download, cancel and delete options items may be shown at all. Being static, it is shared
   * by every instance of this activity.
   */
  private static boolean downloadEnabled;
  private static NavigationHelper navigationHelper = new NavigationHelper();
  /**
   * -1 means the podcast id has not been resolved yet; onCreate looks it up through ResourceLookup
   * only while it is still -1.
   */
  int podcastId = -1;

  /**
   * Index of the shown episode in playlist, or -1 before any track is shown. showTrack assigns it
   * only after playlist.getItem returns an item, and onSaveInstanceState stores it under "Track".
   */
  private int trackIndex = -1;
  private boolean showShare = true;
  /**
   * Default play mode, replaced in onStart by the stored preference. playEpisode streams uncached
   * remote items only when the mode it is given is STREAM, and downloads them otherwise.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Posts the delayed status restore after a cached file is deleted; it is created when the
   * activity instance is constructed.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Handles AudioService broadcasts for state, position, track and error changes. Every branch
   * first checks that the broadcast concerns this screen's playlist, track or file before touching
   * the views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // The player-type extra defaults to 0 when it is absent, so such a broadcast fails the check
      // below and resets the controls.
      if ("com.callara.broadcast.STATE_CHANGED".equals(action))
      {
        String PlaybackStateString = intent.getStringExtra("com.callara.extra.STATE");
        int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

        // Validate playlist state
        if (playerType != 2 || playlist == null
            || currentItem == null || playlist.getCurrentIndex() != trackIndex
            || !currentItem.isSameAs(playlist.getCurrentItem()))
        {
          // A broadcast about another player type, another playlist or another track puts the
          // controls in their idle look: the seek bar at zero, the play button shown, and no
          // blinking.
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();

          return;
        }

        // Enum.valueOf throws if the extra is missing or names no PlaybackState constant, so the
        // service must send one of the enum's names.
        PlaybackState playbackState = PlaybackState.valueOf(PlaybackStateString);
        updatePlayPauseButtons(playbackState.equals(PlaybackState.Playing));

        // Update status
        CacheState newStatus = null;

        // When playing, the seek bar is rebuilt so it picks up the duration and starts the
        // one-second progress updater. The label prefers the cached status; for example, a
        // downloaded file shows DOWNLOADED rather than PLAYING.
        if (playbackState.equals(PlaybackState.Playing))
        {
          setupSeekBar();
          stopBlinking();

          newStatus = resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING);
        }
        else if (playbackState.equals(PlaybackState.Paused))
        {
          // A paused track blinks its current-time text; the label is forced to PAUSED regardless
          // of the cache status.
          startBlinking();

          newStatus = CacheState.PAUSED;
        }
        else if (playbackState.equals(PlaybackState.Stopped))
        {
          resetSeekBar();
          stopBlinking();

          newStatus = resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED);
        }
        else if (playbackState.equals(PlaybackState.Preparing))
        {
          // Preparing shows the buffering message only for remote items not yet in the cache. It
          // returns early so the label is not overwritten by updateStatusText below.
          stopBlinking();

          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null && audioItem.isRemote()
                && (audioCacheService == null
                  || !audioCacheService.isDownloaded(audioItem.uri)))
              showStatusMessage(getString(R.string.buffering));
          }

          return;
        }
        else
          return;

        // Stopped resolves to the cached status or STOPPED, and updateStatusText shows an empty
        // label for STOPPED and READY.
        updateStatusText(newStatus);

        // The goto-current-track menu item is re-evaluated only when playback starts, because that
        // is when the service's current track can differ from the one shown.
        if (playbackState.equals(PlaybackState.Playing))
          updateGotoItem();
      }
      else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates are applied only to the shown file. The position also becomes the
        // file's cache level, so the next visit restores it through restoreProgressFor.
        String fileUrl = intent.getStringExtra("com.callara.extra.FILE");

        if (isCurrentFile(fileUrl))
        {
          int seekTo = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null)
          {
            seekBar.setProgress(seekTo);
            setCurrentTimeText(TimeFormatter.formatTime(seekTo));
          }

          if (audioCacheService != null)
            audioCacheService.setLevel(fileUrl, seekTo);
        }
      }
      else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Nothing to update on this screen
      }
      else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
      {
        // The screen follows the service to the new track only when this screen's playlist is the
        // service's playlist; a missing extra gives -1, which showTrack rejects through getItem.
        int track = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);

        if (track != trackIndex && isPlaylistActive())
          showTrack(track);
      }
      else if ("com.callara.broadcast.ERROR".equals(action))
      {
        // Errors are ignored while the audio service is unbound.
        if (audioService == null)
          return;

        // Show the playback error
        updateStatusText(CacheState.ERROR);
      }
    }
  }

  /**
   * Handles AudioCacheService broadcasts. Every branch except LOADED applies only when the
   * broadcast's uri equals getCurrentFileUrl(); the non-empty check matters because that method
   * returns "" when no item is shown.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.callara.extra.FILENAME");

        // Only the two cache files selected in audioCacheConnection and onStart trigger a menu
        // refresh when they finish loading.
        if (fileName != null && (fileName.equals("audio_cache.dat")
            || fileName.equals("Podcast38432_cache.dat")))
          updateMenuItems();
      }
      else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
          updateMenuItems();
      }
      else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
        {
          // A finished download, or a file already in the cache, hides the progress bar and
          // switches the menu from download to delete.
          hideDownloadProgress();
          updateMenuItems();
          updateStatusText(CacheState.DOWNLOADED);

          // Save progress
          if (audioCacheService != null && playlist != null)
          {
            // The live playback position is stored together with the DOWNLOADED status when this
            // track is in the service. Otherwise only the status changes and the previously saved
            // level is kept.
            int position = -1;

            if (isCurrentTrackPlaying())
              position = audioService.getCurrentPosition();

            if (position != -1)
              audioCacheService.setLevelWithStatus(fromUri, position, CacheState.DOWNLOADED);
            else
              audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
          }
        }
      }
      else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
        {
          // The deleted message replaces the status for 4.5 seconds. The posted runnable then
          // picks a label from fresh service and cache state, because either service may have
          // disconnected in the meantime.
          String statusMessage = context.getString(R.string.status_deleted);

          showStatusMessage(statusMessage);

          // Restore the status/progress message
          if (handler != null)
          {
            handler.postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                // Priority is playing, then paused, then whatever the cache reports for the
                // current file.
                if (audioService != null)
                {
                  if (audioService.isPlaying())
                    updateStatusText(CacheState.PLAYING);
                  else if (audioService.isPaused())
                    updateStatusText(CacheState.PAUSED);
                  else if (audioCacheService != null)
                    updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                }
                else if (audioCacheService != null)
                  updateStatusText(audioCacheService.getStatus(getCurrentFileUrl()));

                updateMenuItems();
              }
            }, 4500);
          }

          // Show a toast as well
          Toast.makeText(Podcast38432_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
      {
        // A cancelled cache download shows the CANCELLED label and restores the download menu
        // item.
        String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
        {
          updateStatusText(CacheState.CANCELLED);
          updateMenuItems();
        }
      }
      else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
        {
          // A non-empty error text is shown through the error_message format; otherwise the
          // generic ERROR label is used.
          String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

          if (errorMessage != null && errorMessage.length() > 0)
            showStatusMessage(context.getString(R.string.error_message, errorMessage));
          else
            updateStatusText(CacheState.ERROR);

          updateMenuItems();
        }
      }
      else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // The cache status is pushed straight to the label and the menu. As with the other
        // branches, a status for a different file is dropped.
        String fileUrl = intent.getStringExtra("com.callara.extra.FILE");

        if (fileUrl == null || fileUrl.length() <= 0 || !fileUrl.equals(getCurrentFileUrl()))
          return;

        String statusString = intent.getStringExtra("com.callara.extra.STATUS");

        if (statusString != null)
        {
          // valueOf throws for a name that is not a CacheState constant.
          CacheState cacheState = CacheState.valueOf(statusString);

          updateStatusText(cacheState);
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Handles FileDownloader broadcasts for progress, cancellation and errors. Like the cache
   * receiver, it acts only on broadcasts whose FROM_URI equals the shown file.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        // Show download progress
        String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

        if (fromUri == null || fromUri.length() <= 0
            || !fromUri.equals(getCurrentFileUrl()))
          return;

        // Both sizes default to 0 when absent; a total of 0 is treated as an unknown size, which
        // takes the bytes-only message below.
        long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
        long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

        if (totalBytes > 0)
        {
          String statusMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
              context.getString(R.string.downloading_x_of_y_bytesize));

          showStatusMessage(statusMessage);

          // Progress and total go through the same conversion, so the bar's max and progress share
          // one scale. The bar hides itself once progress reaches the total; for example, with
          // converted values 40 and 100 it stays visible, and at 100 and 100 it is gone.
          int percent = TimeFormatter.toProgressValue(progressBytes);
          int totalPercent = TimeFormatter.toProgressValue(totalBytes);

          if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

          if (downloadProgress != null)
          {
            downloadProgress.setMax(totalPercent);
            downloadProgress.setProgress(percent);
            downloadProgress.setVisibility(percent < totalPercent
                ? View.VISIBLE : View.GONE);
          }
        }
        else
        {
          // With no known total, only the bytes received so far are reported and the bar is left
          // as it was.
          String statusMessage = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));

          showStatusMessage(statusMessage);
        }

        // The menu is refreshed on every progress tick so the download and cancel items track the
        // cache status.
        updateMenuItems();
      }
      else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

        if (fromUri == null || fromUri.length() <= 0
            || !fromUri.equals(getCurrentFileUrl()))
          return;

        // A cancelled download resets the label, hides the bar and puts the download item back.
        updateStatusText(CacheState.CANCELLED);
        hideDownloadProgress();
        updateMenuItems();
      }
      else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

        if (fromUri == null || fromUri.length() <= 0
            || !fromUri.equals(getCurrentFileUrl()))
          return;

        String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

        if (errorMessage != null && errorMessage.length() > 0)
          showStatusMessage(context.getString(R.string.error_message, errorMessage));
        else
          updateStatusText(CacheState.ERROR);

        hideDownloadProgress();
        updateMenuItems();
      }
    }
  }

  /**
   * Context-menu item ids; onContextItemSelected switches on them and addMenuItem skips an id
   * already in the menu, so each value must differ from the others.
   */
  private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 0x000b;
  private static final int CONTEXT_MENU_ID_DOWNLOAD = 0x000c;
  private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 0x000d;
  private static final int CONTEXT_MENU_ID_DELETE = 0x0013;
  private static final int CONTEXT_MENU_ID_PLAY = 0x000f;
  private static final int CONTEXT_MENU_ID_STREAM = 0x000e;
  private static final int CONTEXT_MENU_ID_PAUSE = 0x0010;
  private static final int CONTEXT_MENU_ID_STOP = 0x0011;
  private static final int CONTEXT_MENU_ID_REWIND = 0x0012;

  /**
   * Set only by audioConnection and cleared on disconnect and in onStop. Every use checks for null
   * first.
   */
  private AudioService audioService;
  /**
   * True only after a non-null service reference has arrived.
   */
  private boolean audioServiceBound;
  /**
   * Set when bindService is called so onStart and startAudioService do not bind twice; onStop
   * unbinds when either this flag or audioServiceBound is set.
   */
  private boolean audioBindPending;
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  /**
   * On connect, the screen reconciles its playlist with the service's, then refreshes the seek
   * bar, menu and blink state.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // If the binder's reference yields null, the method returns with audioServiceBound still
      // false.
      ServiceBinder serviceBinder = (ServiceBinder) service;

      audioService = (AudioService) serviceBinder.serviceReference.get();
      if (audioService == null)
        return;

      audioServiceBound = true;
      // The seek bar is set up before the playlists are reconciled; later calls such as showTrack
      // and the state broadcasts refresh it again.
      setupSeekBar();

      if (playlist != null)
      {
        // If the service has no playlist, it gets ours. If it holds the same playlist, ours is
        // swapped for the service's instance so the current index and state are shared. If it
        // holds a different one, ours replaces it only when that playlist is idle.
        Playlist currentPlaylist = audioService.getPlaylist();

        // Validate playlist state
        if (currentPlaylist == null || currentPlaylist.size() == 0)
        {
          // Hand our playlist to the service
          audioService.setPlaylist(playlist);
          // Player type 2 is the value the STATE_CHANGED branch requires before it reflects a
          // broadcast on this screen.
          audioService.playerType = 2;
        }
        else
        {
          if (playlist.isSamePlaylist(currentPlaylist))
            playlist = currentPlaylist;
          else
          {
            // A different playlist that is preparing, playing or paused is left in the service, so
            // opening this screen never interrupts it.
            if (!(currentPlaylist.playbackState == PlaybackState.Preparing
                || currentPlaylist.playbackState == PlaybackState.Playing
                || currentPlaylist.playbackState == PlaybackState.Paused))
            {
              // Hand our playlist to the service
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }

        // The options menu is rebuilt so onPrepareOptionsMenu re-evaluates goto and the cache
        // items against the bound service.
        supportInvalidateOptionsMenu();

        // Reconnecting while this exact track is paused resumes the blinking current-time text.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex
            && audioService.state == PlaybackState.Paused)
        {
          AudioItem item = playlist.getCurrentItem();

          if (item != null && item.isSameAs(audioService.getCurrentItem()))
            startBlinking();
        }
      }
      else
      {
        // With no playlist of its own, the screen adopts the service's playlist when it is of
        // player type 2 and was created by this activity class. The class match is either the
        // exact activityClassName or a name containing classNameFragment.
        Playlist currentPlaylist = audioService.getPlaylist();

        if (currentPlaylist != null && currentPlaylist.size() > 0)
        {
          if (audioService.getPlayerType() == 2)
          {
            String activityClassName = getClass().getName();

            if (activityClassName.equals(currentPlaylist.activityClassName)
                || activityClassName.contains(currentPlaylist.classNameFragment))
            {
              playlist = currentPlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    // Only the fields are cleared here; the views keep their last state until the next broadcast
    // or sync.
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      audioServiceBound = false;
      audioService = null;
    }
  };

  /**
   * Bound cache service, or null. The download, delete and status paths fall back to intents or to
   * the NONE status when it is null.
   */
  private AudioCacheService audioCacheService;
  /**
   * Set true as soon as a binder arrives, even if its reference is null, so onStop still unbinds.
   */
  private boolean cacheServiceConnected;
  /**
   * Set before bindService in onStart so a second start does not bind again while a bind is in
   * flight.
   */
  private boolean cacheBindPending;
  private AudioCacheServiceReceiver audioCacheReceiver;
  /**
   * On connect, the screen selects and preloads its cache files, then restores the shown track's
   * status and saved position.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder serviceBinder = (ServiceBinder) service;

      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheServiceConnected = true;

      if (audioCacheService != null)
      {
        // These names are the same two that the LOADED branch of AudioCacheServiceReceiver listens
        // for.
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preloadFile("Podcast38432_cache.dat");

        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);

          if (item != null)
          {
            updateStatusFor(item.uri);

            // Do not restore saved position if the current
            // playback state already includes a saved position

            boolean matchesCurrentPlaylist = (audioService == null)
                ? false : playlist.isSamePlaylist(audioService.getPlaylist());

            // When the service already sits on this exact track, setupSeekBar shows the live
            // position, so the saved one is not restored over it. With no service,
            // matchesCurrentPlaylist is false and the check short-circuits before audioService is
            // read.
            if (matchesCurrentPlaylist == false || audioService.currentTrackIndex != trackIndex)
              restoreProgressFor(item.uri);
          }

          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheServiceConnected = false;
      audioCacheService = null;
    }
  };

  /**
   * Toggled on each blink tick; the view's visibility is taken from it before it flips.
   */
  private boolean blinkVisible;
  /**
   * Each tick of BlinkTimer alternates the current-time text between visible and invisible. The
   * tick does nothing until timeCurrentView has been looked up.
   */
  private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * The episode list shown by this screen, possibly the same instance the service uses after
   * reconciliation.
   */
  private Playlist playlist;
  /**
   * Captured by createMenuInflater; these stay null until the options menu is first created, and
   * every helper checks for that.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Lazily looked-up views. onStop clears statusTextView and seekBar so the next lookup finds the
   * current views.
   */
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView statusTextView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Tint for the controls and texts; applyToolbarColor replaces it with the swatch or theme text
   * color.
   */
  private int accentColor = 0xDFFFFFFF;
  private int toolbarColor;

  /**
   * Looks the seek bar up once and caches it. Callers test the result and then use the seekBar
   * field directly.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    return seekBar;
  }

  /**
   * The cache status wins unless the cache is unbound or reports NONE. For example, a downloaded
   * file that is playing resolves to DOWNLOADED, while an uncached one resolves to the given
   * default.
   */
  private CacheState resolveCacheStatus(String fileUrl, CacheState defaultStatus)
  {
    CacheState newStatus = (audioCacheService != null)
        ? audioCacheService.getStatus(fileUrl) : CacheState.NONE;

    if (newStatus != CacheState.NONE)
      return newStatus;

    return defaultStatus;
  }

  /**
   * The value 0xFFFFFFFF means no swatch color, and the -1 passed from onCreate is the same int.
   * In that case the accent comes from the toolbar theme's text color, and it stays unchanged if
   * the theme attribute does not resolve to a resource id.
   */
  private void applyToolbarColor(int swatchColor)
  {
    int themeColor;

    if (swatchColor == 0xFFFFFFFF)
    {
      // No swatch color, derive it from the toolbar theme
      themeColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

      if (themeColor != 0)
      {
        swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeColor));

        accentColor = swatchColor;
      }
    }
    else
    {
      accentColor = swatchColor;
    }

    ImageView imageView;

    // Play button
    imageView = (ImageView) findViewById(R.id.play);
    // SRC_IN keeps the icon's shape but paints it entirely in the accent color.
    if (imageView != null)
    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    // Pause button
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    // Current time
    TextView textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    textView.setTextColor(accentColor);

    // Status text
    textView = (TextView) findViewById(R.id.status_text);
    if (textView != null)
    textView.setTextColor(accentColor);

    // Total time
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    textView.setTextColor(accentColor);

    // Track and date text
    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null)
    textView.setTextColor(accentColor);

    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null)
    textView.setTextColor(accentColor);
  }

  /**
   * The service is started and not only bound, so it keeps running after this screen unbinds in
   * onStop. An already bound service just needs the seek bar refreshed.
   */
  private void startAudioService(Intent audioServiceIntent)
  {
    startService(audioServiceIntent);

    if (!this.audioServiceBound)
    {
      // Retrieve the current playlist as soon as the service is bound
      audioBindPending = true;
      bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
      setupSeekBar();
  }

  /**
   * Skips an id that is already present, so each entry appears at most once.
   */
  private static void addMenuItem(ContextMenu menu, int id, int resId)
  {
    if (menu.findItem(id) != null)
      return;

    menu.add(0, id, 0, resId);
  }

  /**
   * Looks the status view up lazily and shows the state's label. STOPPED and READY clear the text
   * instead.
   */
  private void updateStatusText(CacheState cacheState)
  {
    if (statusTextView == null)
      statusTextView = (TextView) findViewById(R.id.status_text);

    if (statusTextView == null)
      return;

    if (cacheState != CacheState.STOPPED
        && cacheState != CacheState.READY)
    {
      statusTextView.setText(cacheState.getLabel(this));
    }
    else
      statusTextView.setText("");
  }

  /**
   * Shows free text such as download progress or error messages in the same view used for status
   * labels.
   */
  private void showStatusMessage(String statusMessage)
  {
    if (statusTextView == null)
      statusTextView = (TextView) findViewById(R.id.status_text);

    if (statusTextView == null)
      return;

    statusTextView.setText(statusMessage);
  }

  /**
   * Handles the long-press playback menu built by onCreateContextMenu; unknown ids fall through to
   * the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent fileDownloadIntent;
    Intent audioServiceIntent;

    switch (item.getItemId())
    {
      case CONTEXT_MENU_ID_DOWNLOAD:
        // Without a bound cache, the download is requested by starting AudioCacheService with a
        // DOWNLOAD intent and AUTOPLAY false.
        if (audioCacheService != null)
          audioCacheService.download(getCurrentFileUrl(), false);
        else
        {
          fileDownloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          fileDownloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
          fileDownloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);

          startService(fileDownloadIntent);
        }
        return true;

      // Download and play builds a PendingIntent that replays this track, using a fresh request
      // code from IdGenerator so it is kept apart from earlier ones. The download service fires it
      // when the download completes.
      case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);

          if (audioItem != null)
          {
            int requestCode = IdGenerator.nextId();
            PendingIntent playIntent = Podcast38432.createPlayPendingIntent(
                Podcast38432_Episode.this, playlist, trackIndex, audioItem.title, requestCode);

            if (audioCacheService != null)
              audioCacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
            else
            {
              fileDownloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              fileDownloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
              fileDownloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
              fileDownloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);

              startService(fileDownloadIntent);
            }

            getActivityTitleForAnalytics();
          }
        }
        return true;

      // Cancelling has no intent fallback; it only works while the cache service is bound.
      case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
        if (audioCacheService != null)
          audioCacheService.cancelDownload(getCurrentFileUrl());
        return true;

      case CONTEXT_MENU_ID_DELETE:
        if (audioCacheService != null)
          audioCacheService.deleteDownload(getCurrentFileUrl());
        else
        {
          fileDownloadIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          fileDownloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());

          startService(fileDownloadIntent);
        }
        return true;

      // Play uses the preferred mode from onStart, while Stream forces streaming for an uncached
      // remote file.
      case CONTEXT_MENU_ID_PLAY:
        playEpisode(playerType);
        getActivityTitleForAnalytics();
        return true;

      case CONTEXT_MENU_ID_STREAM:
        playEpisode(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        return true;

      // Pause is sent only when the service is on this exact track, via pausePlayback's own check.
      case CONTEXT_MENU_ID_PAUSE:
        if (isCurrentTrackPlaying())
          pausePlayback();
        return true;

      case CONTEXT_MENU_ID_STOP:
        if (isPlaylistActive())
        {
          audioServiceIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);

          startService(audioServiceIntent);
        }
        return true;

      // Rewind seeks the service to 0 and zeroes the saved level of the playlist's current item.
      // The visible bar is reset only when this screen shows that track; isPlaylistActive
      // guarantees audioService is non-null here.
      case CONTEXT_MENU_ID_REWIND:
        if (isPlaylistActive())
        {
          audioService.seekTo(0);

          // Update the playlist cache
          if (audioCacheService != null && playlist != null)
          {
            AudioItem playlistAudioItem = playlist.getCurrentItem();

            if (playlistAudioItem != null)
              audioCacheService.setLevel(playlistAudioItem.uri, 0);
          }

          if (getSeekBar() != null && isCurrentTrackPlaying())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      default:
        break;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Chooses how to play the shown item. Local files and assets play directly. Cached remote files
   * play from the cache. Uncached remote files stream in STREAM mode and are downloaded otherwise.
   * Live streams take no branch here.
   */
  private void playEpisode(PlayerType playerType)
  {
    if (playlist == null || !playlist.isValidIndex(trackIndex))
      return;

    // Before any play intent, the service gets this playlist and type 2, so the TRACK_INDEX extra
    // refers to the right list.
    if (this.audioService != null)
    {
      // Update the playlist
      this.audioService.setPlaylist(playlist);
      this.audioService.playerType = 2;
      this.audioService.setActive(true);
    }

    AudioItem audioItem = playlist.getItem(trackIndex);

    if (audioItem == null)
      return;

    if (audioItem.isLocalFile() || audioItem.isAsset())
    {
      Intent audioServiceIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      audioServiceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
      audioServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

      // Always start playback from the saved position
      int restore = getSeekProgress();
      // Playback starts from the seek bar's position, which restoreProgressFor or the user's drag
      // set. The same value is saved as the cache level, so a bar at 90000 sends SEEK_TO 90000 and
      // stores 90000.
      audioServiceIntent.putExtra("com.callara.extra.SEEK_TO", restore);
      if (audioCacheService != null)
        audioCacheService.setLevel(audioItem.uri, restore);

      updateStatusText(CacheState.PLAYING);

      startAudioService(audioServiceIntent);
    }
    else if (!audioItem.isLiveStream())
    {
      if (audioItem.isRemote())
      {
        if (audioCacheService != null)
        {
          if (audioCacheService.isDownloaded(audioItem.uri))
          {
            // Playback the cached file
            Intent audioServiceIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            audioServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

            // Always start from where it was left off
            int restore = getSeekProgress();
            audioServiceIntent.putExtra("com.callara.extra.SEEK_TO", restore);
            audioCacheService.setLevel(audioItem.uri, restore);

            // The label shows STREAMING only if the service's current item is this file and it is
            // still streaming; otherwise it shows PLAYING.
            updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);

            startAudioService(audioServiceIntent);
          }
          else
          {
            // This is the method's parameter, not the field, so the Stream context item forces
            // this branch whatever the preference says.
            if (playerType == PlayerType.STREAM)
            {
              // Playback the streamed file
              Intent audioServiceIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              audioServiceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
              audioServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

              // Always start from where it was left off
              int restore = getSeekProgress();
              audioServiceIntent.putExtra("com.callara.extra.SEEK_TO", restore);
              audioCacheService.setLevel(audioItem.uri, restore);

              // The mirror case: if the service is already playing this file from the cache, the
              // label says PLAYING rather than STREAMING.
              updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) ? CacheState.PLAYING : CacheState.STREAMING);

              startAudioService(audioServiceIntent);
            }
            else
            {
              // Download the file
              if (canDownload(audioItem.uri))
              {
                // The item's uri is both the download source and the key used for every later
                // cache lookup.
                String toPath = audioItem.uri;

                if (toPath != null && toPath.length() > 0)
                {
                  // Start downloading the file
                  if (StorageUtils.isExternalStorageAvailable())
                  {
                    // The current seek position is saved before the download starts, so the stored
                    // level survives into the downloaded copy. The true argument differs from the
                    // false passed by the plain download menu items.
                    audioCacheService.setLevel(audioItem.uri, getSeekProgress());

                    if (!audioCacheService.download(toPath, true))
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                  else
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
        }
        else
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Exactly one of the play and pause buttons is visible. The surrounding buttons view gets the
   * matching click listener, so tapping it also toggles playback.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Button bars
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);

    // Buttons view
    if (buttonsView != null)
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

    // Play and pause buttons
    if (playButton != null)
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    if (pauseButton != null)
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
  }

  /**
   * A download may start unless the cache is unbound or the file is queued, downloading,
   * downloaded or playing. States such as NONE, CANCELLED or ERROR allow it.
   */
  private boolean canDownload(String fromUri)
  {
    if (audioCacheService == null)
      return false;

    CacheState cacheStatus = audioCacheService.getStatus(fromUri);

    return ((cacheStatus != CacheState.QUEUED)
      && (cacheStatus != CacheState.DOWNLOADING)
      && (cacheStatus != CacheState.DOWNLOADED)
      && (cacheStatus != CacheState.PLAYING));
  }

  /**
   * Inflates the options menu and keeps the goto, download, cancel and delete items for later
   * visibility changes. The share item is pinned to the bar with an icon when showShare is set,
   * and removed otherwise.
   */
  private MenuInflater createMenuInflater(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // Store references to 'goto current track', 'download', 'cancel download' and 'delete' menu items
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (showShare)
    {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    return menuInflater;
  }

  /**
   * The inflater and menu are handed to the superclass's three-argument variant.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = createMenuInflater(menu);
    return super.onCreateOptionsMenu(menuInflater,  menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent fileDownloadIntent;
    Intent audioServiceIntent;

    switch (item.getItemId())
    {
      // Jumps to the playlist's current track, which may differ from the shown one. Toasts report
      // a missing index or a missing playlist.
      case R.id.goto_current_track:
        if (playlist != null)
        {
          int currentTrackIndex = playlist.getCurrentIndex();

          if (currentTrackIndex != -1)
            showTrack(currentTrackIndex);
          else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        return true;

      case R.id.download:
        // Start downloading the file
        if (audioCacheService != null)
          audioCacheService.download(getCurrentFileUrl(), false);
        else
        {
          fileDownloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          fileDownloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
          fileDownloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);

          startService(fileDownloadIntent);
        }
        return true;

      case R.id.cancel_download:
        // Stop the download
        if (audioCacheService != null)
          audioCacheService.cancelDownload(getCurrentFileUrl());
        return true;

      // Shares text built from the shown item: title, then any of artist, album and date in
      // parentheses, then the uri. For example, artist X with a parseable date gives "T (X,
      // <date>) <uri>". With a playlist but no item, the subject becomes an empty string.
      case R.id.share:
      {
        String subject = getTitle().toString();
        String title = "";

        // Get the current playlist audio item
        if (playlist != null)
        {
          // Get the currently selected audio item
          AudioItem audioItem = playlist.getItem(trackIndex);

          if (audioItem != null)
          {
            String trackTitle = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            boolean hasExtra = hasArtist || hasAlbum || hasDate;

            if (hasExtra)
            {
              // Include extra field values (on the same line)
              title = trackTitle + " (";

              if (hasArtist)
              {
                title += artist;

                if (hasAlbum)
                  title += ", " + album;

                if (hasDate)
                {
                  // The date is appended only when DateParser can read it; an unreadable date is
                  // dropped silently.
                  Date startDate = DateParser.parse(date);

                  if (startDate != null)
                    title += ", " + DateUtils.formatDateTime(this, startDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              else
              {
                if (hasAlbum)
                {
                  title += album;

                  if (hasDate)
                  {
                    Date startDate = DateParser.parse(date);

                    if (startDate != null)
                      title += ", " + DateUtils.formatDateTime(this, startDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }

              // Date only
              if (hasDate && !hasArtist && !hasAlbum)
              {
                // The date-only case is handled here, without the leading comma the other branches
                // add.
                Date startDate = DateParser.parse(date);

                if (startDate != null)
                  title += DateUtils.formatDateTime(this, startDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }

              title += ")";
            }
            else
              title = trackTitle;

            title += " " + audioItem.uri;
          }

          // Without a playlist, the subject stays the activity title.
          subject = title;
        }

        // Sends a plain-text share whose body is the listening_to format applied to the subject.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));

        startActivity(i);

        return true;
      }

      case R.id.preferences:
        Intent preferences = new Intent(this, PodcastPreferences.class);

        startActivity(preferences);
        return true;

      case R.id.stop:
        if (isPlaylistActive())
        {
          audioServiceIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(audioServiceIntent);
        }

        return true;

      // Same rewind logic as the context-menu entry.
      case R.id.rewind:
        if (isPlaylistActive())
        {
          audioService.seekTo(0);

          // Update the playlist cache
          if (audioCacheService != null && playlist != null)
          {
            AudioItem playlistAudioItem = playlist.getCurrentItem();

            if (playlistAudioItem != null)
              audioCacheService.setLevel(playlistAudioItem.uri, 0);
          }

          if (getSeekBar() != null && isCurrentTrackPlaying())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;

      // Deletes the cached copy, either directly or through a DELETE intent when the cache is
      // unbound. The DELETED broadcast then updates the label.
      case R.id.delete:
        // Delete the cached file
        if (audioCacheService != null)
          audioCacheService.deleteDownload(getCurrentFileUrl());
        else
        {
          fileDownloadIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          fileDownloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());

          startService(fileDownloadIntent);
        }
        return true;

      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Tapping play uses the preferred play mode and then requests the analytics title.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      playEpisode(playerType);
      getActivityTitleForAnalytics();
    }
  }

  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      pausePlayback();
    }
  }

  /**
   * Single listener instances that updatePlayPauseButtons swaps on the buttons view.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * An empty or null url never matches, even though getCurrentFileUrl returns "" when no item is
   * shown.
   */
  private boolean isCurrentFile(String fileUrl)
  {
    return (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()));
  }

  /**
   * True when the service is bound and holds this screen's playlist, whichever track it is on.
   */
  private boolean isPlaylistActive()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Returns "" rather than null when no playlist or item exists, so callers can compare without a
   * null check.
   */
  private String getCurrentFileUrl()
  {
    AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

    return (currentItem != null) ? currentItem.uri : "";
  }

  /**
   * 0 when the seek bar cannot be found.
   */
  private int getSeekProgress()
  {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  private CacheState getCacheStatus(String fromUri)
  {
    return (audioCacheService != null)
        ? audioCacheService.getStatus(fromUri) : CacheState.NONE;
  }

  /**
   * Compares against the playlist's own current index; it does not consult the service.
   */
  private boolean isCurrentTrack()
  {
    return (playlist != null && playlist.getCurrentIndex() == trackIndex);
  }

  /**
   * True whenever the service holds this playlist and its current track equals trackIndex,
   * whatever the playback state; callers test isPlaying or isPaused separately.
   */
  private boolean isCurrentTrackPlaying()
  {
    return (audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist())
        && audioService.currentTrackIndex == trackIndex);
  }

  /**
   * Marks the file PAUSED in the cache before sending the PAUSE intent, so the status is stored
   * even before the service's broadcast arrives.
   */
  private void pausePlayback()
  {
    if (audioService == null || playlist == null)
      return;

    boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

    if (matchesCurrentPlaylist && audioService.currentTrackIndex == trackIndex)
    {
      if (audioCacheService != null)
        audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);

      Intent playbackServiceIntent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

      startService(playbackServiceIntent);
    }
  }

  private void hideDownloadProgress()
  {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

    if (downloadProgress != null)
      downloadProgress.setVisibility(View.GONE);
  }

  /**
   * Does nothing while the cache service is unbound.
   */
  private void updateStatusFor(String fromUri)
  {
    if (audioCacheService != null)
      updateStatusText(audioCacheService.getStatus(fromUri));
  }

  /**
   * A position of 0 or less resets the seek bar, so an unplayed track starts at "0:00".
   */
  private void restoreProgressFor(String fromUri)
  {
    if (audioCacheService != null)
    {
      // Restore previous position
      int seekTo = audioCacheService.getPosition(fromUri);

      // A positive saved position is shown both on the bar and as formatted time. Zero or a
      // negative value resets to "0:00".
      if (seekTo > 0)
      {
        if (getSeekBar() != null)
        {
          seekBar.setProgress(seekTo);
          setCurrentTimeText(TimeFormatter.formatTime(seekTo));
        }
      }
      else if (getSeekBar() != null)
      {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
    }
  }

  /**
   * Goto is visible when a track is shown, this playlist is the service's, and the shown track is
   * not the playlist's current one. The menu is invalidated only when visibility actually changes.
   */
  private void updateGotoItem()
  {
    if (gotoTrackItem != null)
    {
      boolean wasVisible = gotoTrackItem.isVisible();

      boolean isVisible = audioService != null
          && trackIndex != -1 && isPlaylistActive()
          && !isCurrentTrack();

      if (wasVisible != isVisible)
      {
        gotoTrackItem.setVisible(isVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTimeText(String timeTotalText)
  {
    if (timeTotalView == null)
      timeTotalView = (TextView) findViewById(R.id.time_total);

    if (timeTotalView != null)
      timeTotalView.setText(timeTotalText);
  }

  /**
   * Recomputes the three cache items and invalidates the menu only if one of them changed. Without
   * a bound cache or a playlist, all three are hidden.
   */
  private void updateMenuItems()
  {
    boolean menuChanged = false;

    if (audioCacheService == null || playlist == null)
    {
      if (downloadItem != null)
      {
        if (downloadItem.isVisible())
        {
          downloadItem.setVisible(false);
          menuChanged = true;
        }
      }

      if (cancelDownloadItem != null)
      {
        if (cancelDownloadItem.isVisible())
        {
          cancelDownloadItem.setVisible(false);
          menuChanged = true;
        }
      }

      if (deleteItem != null)
      {
        if (deleteItem.isVisible())
        {
          deleteItem.setVisible(false);
          menuChanged = true;
        }
      }
    }
    else
    {
      String fileUrl = getCurrentFileUrl();
      boolean isCacheable = false;

      // Get the currently selected audio item
      AudioItem audioItem = playlist.getItem(trackIndex);

      if (audioItem != null)
      {
        // Only remote items that are not yet downloaded can be downloaded or cancelled.
        isCacheable = (audioItem.isRemote() && !audioCacheService.isDownloaded(fileUrl));
      }

      if (downloadItem != null)
      {
        boolean wasVisible = downloadItem.isVisible();
        boolean isVisible = isCacheable && canDownload(fileUrl);

        if (wasVisible != isVisible)
        {
          downloadItem.setVisible(isVisible);
          menuChanged = true;
        }
      }

      if (cancelDownloadItem != null)
      {
        boolean wasVisible = cancelDownloadItem.isVisible();
        // Cancel is visible only while the file is DOWNLOADING here, whereas onPrepareOptionsMenu
        // also shows it for QUEUED.
        boolean isVisible = isCacheable && isDownloading(fileUrl);

        if (wasVisible != isVisible)
        {
          cancelDownloadItem.setVisible(isVisible);
          menuChanged = true;
        }
      }

      if (deleteItem != null)
      {
        boolean wasVisible = deleteItem.isVisible();
        // Delete follows only the downloaded flag, for local and remote items alike.
        boolean isVisible = audioCacheService.isDownloaded(getCurrentFileUrl());

        if (wasVisible != isVisible)
        {
          deleteItem.setVisible(isVisible);
          menuChanged = true;
        }
      }
    }

    if (menuChanged)
      supportInvalidateOptionsMenu();
  }

  private void setCurrentTimeText(String timeCurrentText)
  {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);

    if (timeCurrentView != null)
      timeCurrentView.setText(timeCurrentText);
  }

  /**
   * Brings the controls in line with the service by polling it instead of waiting for a broadcast.
   * The state handling mirrors the STATE_CHANGED branch of AudioServiceReceiver; showTrack calls
   * it last.
   */
  private void syncWithService()
  {
    if (this.audioService == null)
      return;

    // Another track's state is not shown for this one
    if (!isCurrentTrackPlaying())
    {
      // If the service is on another track or playlist, this one shows the idle play button
      // without blinking.
      updatePlayPauseButtons(false);
      stopBlinking();
      return;
    }

    boolean isPlaying = audioService.isPlaying();
    updatePlayPauseButtons(isPlaying);

    // Sync service state
    PlaybackState playbackState = audioService.getPlaybackState();
    CacheState newStatus = null;

    if (playbackState == PlaybackState.Playing)
    {
      setupSeekBar();
      stopBlinking();

      newStatus = resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING);
    }
    else if (playbackState == PlaybackState.Paused)
    {
      startBlinking();

      newStatus = CacheState.PAUSED;
    }
    else if (playbackState == PlaybackState.Stopped)
    {
      resetSeekBar();
      stopBlinking();

      newStatus = resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED);
    }
    else if (playbackState == PlaybackState.Preparing)
    {
      stopBlinking();

      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null)
        {
          if (audioItem.isRemote()
            && (audioCacheService == null
              || !audioCacheService.isDownloaded(audioItem.uri)))
          {
            showStatusMessage(getString(R.string.buffering));
          }
        }
      }

      // As in the receiver, Preparing returns early so the buffering message is not replaced by a
      // status label.
      return;
    }
    else
      return;

    updateStatusText(newStatus);
  }

  /**
   * Zeroes the bar and the current-time text, for example after a stop or for a broadcast about
   * another track.
   */
  private void resetSeekBar()
  {
    // Reset progress
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTimeText("0:00");
  }

  /**
   * Always re-finds the seek bar. When the service is prepared on this exact track, the bar takes
   * the service's duration and live position and the updater starts if playing. Otherwise the bar
   * shows the cached saved position. Either way it installs the drag listener and sets the
   * buttons.
   */
  private void setupSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null || audioService == null)
      return;

    boolean matchesCurrentPlaylist = (playlist == null)
        ? false : playlist.isSamePlaylist(audioService.getPlaylist());

    boolean matchesCurrentTrack = (matchesCurrentPlaylist
          && audioService.currentTrackIndex == trackIndex);

    if (audioService.isPrepared() && matchesCurrentTrack)
    {
      // The bar's scale becomes the service's duration, replacing the item-based max that
      // showTrack set.
      seekBar.setMax(audioService.getDuration());

      int seekTo = audioService.getCurrentPosition();

      if (seekTo > 0)
      {
        seekBar.setProgress(seekTo);
        setCurrentTimeText(TimeFormatter.formatTime(seekTo));
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }

      int duration = audioService.getDuration();
      String totalTimeText = "";

      if (duration > 0)
        totalTimeText = TimeFormatter.formatTime(duration);
      else
        totalTimeText = "0:00";

      // After the total time is set, the progress updater is posted one second later while
      // playing, and it re-posts itself from there.
      setTotalTimeText(totalTimeText);

      // Start the progress bar updater
      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000);
    }
    else
    {
      // Not on this track: the bar shows the saved cache position, or 0 when the cache is unbound
      // or there is no item.
      AudioItem currentItem = (playlist != null)
          ? playlist.getItem(trackIndex) : null;

      if (audioCacheService != null && currentItem != null)
      {
        int seekTo = audioCacheService.getPosition(currentItem.uri);

        if (seekTo > 0)
        {
          seekBar.setProgress(seekTo);
          setCurrentTimeText(TimeFormatter.formatTime(seekTo));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
      }
      else
        seekBar.setProgress(0);
    }

    // Only user drags count. The service seeks only when it is on this track, but the time text
    // and saved cache level always change, so dragging an idle episode sets where playEpisode will
    // start it.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if (fromUser && audioService != null)
        {
          // Notify the audio service only if the same track is playing
          boolean matchesCurrentPlaylist = (playlist == null)
              ? false : playlist.isSamePlaylist(audioService.getPlaylist());

          boolean matchesCurrentTrack = (matchesCurrentPlaylist
                && audioService.currentTrackIndex == trackIndex);

          if (matchesCurrentPlaylist && matchesCurrentTrack)
            audioService.seekTo(progress);

          setCurrentTimeText(TimeFormatter.formatTime(progress));

          if (audioCacheService != null)
            audioCacheService.setLevel(getCurrentFileUrl(), progress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }
    });

    // The pause button shows only if the service is playing this exact track.
    boolean isPlaying = (audioService.isPlaying() && matchesCurrentPlaylist && matchesCurrentTrack);
    updatePlayPauseButtons(isPlaying);
  }

  /**
   * Refreshes the bar from the service position once per run and re-posts itself every second
   * while playing. A pause stops the chain after one last update.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (seekBar != null && audioService != null &&
          (audioService.isPlaying() || audioService.isPaused()))
      {
        // Update the progress only if the same track is playing
        boolean matchesCurrentPlaylist = (playlist == null)
            ? false : playlist.isSamePlaylist(audioService.getPlaylist());

        boolean matchesCurrentTrack = (matchesCurrentPlaylist
            && audioService.currentTrackIndex == trackIndex);

        if (matchesCurrentPlaylist && matchesCurrentTrack)
        {
          int seekPosition = audioService.getCurrentPosition();

          if (seekPosition > 0)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }

        // Only replay if the status is still playing
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  private void startBlinking()
  {
    if (blinkScheduler != null)
      blinkScheduler.start();
  }

  /**
   * Forces the text back to visible so a blink cycle never leaves it hidden; nothing happens until
   * timeCurrentView has been looked up.
   */
  private void stopBlinking()
  {
    if (blinkScheduler != null && timeCurrentView != null)
    {
      blinkScheduler.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shows a track's details and moves the screen to it. An index with no item is ignored, leaving
   * trackIndex unchanged. After the texts, it refreshes status, progress bar, total time, saved
   * position, menus and service state, in that order.
   */
  private void showTrack(int trackIndex)
  {
    if (playlist == null)
      return;

    AudioItem audioItem = playlist.getItem(trackIndex);

    if (audioItem == null)
      return;

    this.trackIndex = trackIndex;

    // Current track
    String trackTitle = audioItem.title;
    String desc = audioItem.description;

    String relativeDate = "";

    if (audioItem.date != null && audioItem.date.length() > 0)
    {
      Date date = DateParser.parse(audioItem.date);
      Date currentDate = new Date();

      // The date is shown relative to now at minute resolution with abbreviations; an unparseable
      // date is shown as the raw string.
      if (date != null)
        relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      else
        relativeDate = audioItem.date;
    }

    // Update the title view
    TextView titleTextView = (TextView) findViewById(R.id.title_text);
    if (titleTextView != null)
      titleTextView.setText(trackTitle);

    // Update the track view
    String trackText = "";
    TextView trackTextView = (TextView) findViewById(R.id.track_text);

    if (this.trackIndex != -1 && playlist != null)
    {
      // The x_of_y text is 1-based: index 0 in a 12-item playlist passes 1 and 12.
      trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

      // Update the track view
      if (trackTextView != null)
      {
        trackTextView.setText(trackText);
        trackTextView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      // Hide the track text view
      if (trackTextView != null)
        trackTextView.setVisibility(View.GONE);
    }

    // Update the date view
    TextView dateTextView = (TextView) findViewById(R.id.date_text);

    if (relativeDate != null && relativeDate.length() > 0)
    {
      if (dateTextView != null)
      {
        dateTextView.setText(relativeDate);
        dateTextView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      // Hide the date text view
      if (dateTextView != null)
        dateTextView.setVisibility(View.GONE);
    }

    // Update the description view
    TextView descTextView = (TextView) findViewById(R.id.description_text);
    // A null description shows the no_description string, while an empty one shows as empty.
    if (descTextView != null)
      descTextView.setText((desc == null ? getString(R.string.no_description) : desc));

    // The artist heading, divider line and text are shown or hidden together depending on whether
    // artistText is non-empty.
    TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
    View artistLineView = findViewById(R.id.artist_line);

    TextView artistTextView = (TextView) findViewById(R.id.artist_text);
    String artistText = "";

    // Update the artist view
    if (artistText.length() > 0)
    {
      if (artistHeadingTextView != null)
        artistHeadingTextView.setVisibility(View.VISIBLE);
      if (artistLineView != null)
        artistLineView.setVisibility(View.VISIBLE);

      if (artistTextView != null)
      {
        artistTextView.setText(artistText);
        artistTextView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      // Hide the artist heading view
      if (artistHeadingTextView != null)
        artistHeadingTextView.setVisibility(View.GONE);
      if (artistLineView != null)
        artistLineView.setVisibility(View.GONE);

      if (artistTextView != null)
        artistTextView.setVisibility(View.GONE);
    }

    updateStatusFor(audioItem.uri);

    // The download bar stays visible only if the new track is the one currently downloading.
    if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING)
      hideDownloadProgress();

    // The item duration is in the unit formatSeconds takes, and the bar's max is that value times
    // 1000; for example, 1800 gives a max of 1800000. setupSeekBar may later replace it with the
    // service's duration.
    if (audioItem.duration > 0)
    {
      // Refresh the total time view
      setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));

      if (getSeekBar() != null)
        seekBar.setMax(audioItem.duration * 1000);
    }

    // Saved progress is restored before syncWithService, so a track that the service is playing
    // ends up showing the live position instead.
    restoreProgressFor(audioItem.uri);

    updateGotoItem();
    updateMenuItems();
    syncWithService();

    getActivityTitleForAnalytics();

    String podcastTitleText;
    podcastTitleText = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast38432_activity_title);
  }

  /**
   * Sets up the toolbar, inflates the controls stub, and wires the play, pause and buttons views
   * for taps and long presses. It then tries to show a restored or starting track, loads the ad
   * and applies the default accent color.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast38432_activity_title);

    // Inflate the playback controls
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

    if (controlsStub != null)
    {
      // With NO_ID as the inflated id, the inflated layout keeps the id it declares itself.
      controlsStub.setLayoutResource(R.layout.episode_controls);
      controlsStub.setInflatedId(View.NO_ID);

      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    // Registering for a context menu makes a long press on play, pause or the buttons bar open the
    // playback menu built in onCreateContextMenu.
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);

    if (buttonsView != null)
      registerForContextMenu(buttonsView);

    if (podcastId == -1)
      podcastId = ResourceLookup.getId(this, "com.callara.Podcast38432");

    // Restore the track index
    if (savedInstanceState != null)
    {
      // getInt returns 0 when the key is absent. showTrack runs here only if a playlist is already
      // set; otherwise onStart shows the stored index.
      trackIndex = savedInstanceState.getInt("Track");

      if (playlist != null && trackIndex != -1)
        showTrack(trackIndex);
    }

    if (playlist != null && trackIndex == -1)
    {
      Intent startingIntent = getIntent();

      if (startingIntent != null)
      {
        int startingTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);

        playlist = Podcast38432_PlaylistManager.getLoadedPlaylist();
        showTrack(startingTrackIndex);
      }
    }

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 takes the theme-derived accent path in applyToolbarColor until onToolbarSwatchReady
    // supplies a swatch.
    applyToolbarColor(-1);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activities for up-navigation come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  /**
   * Builds the long-press playback menu from cache and service state. For remote files not yet
   * downloaded, it offers download, cancel, stream, pause and stop; otherwise it offers play,
   * pause and stop. Rewind and delete are added afterwards when they apply.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null)
      return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null)
    {
      AudioItem currentItem = playlist.getItem(trackIndex);
      boolean isCacheable = currentItem != null
          && currentItem.isRemote();

      if (isCacheable && !audioCacheService.isDownloaded(getCurrentFileUrl()))
      {
        String fileUrl = getCurrentFileUrl();
        boolean canDownload = canDownload(fileUrl);

        if (downloadEnabled && canDownload)
        {
          addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentFileUrl()))
          addMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

        String fromUri = getCurrentFileUrl();
        boolean canStream = false;

        if (audioCacheService != null)
        {
          CacheState cacheStatus = audioCacheService.getStatus(fromUri);

          // Streaming is offered only when the file is not already streaming, downloading,
          // downloaded, playing or paused.
          canStream = (cacheStatus != CacheState.STREAMING
              && cacheStatus != CacheState.DOWNLOADING
              && cacheStatus != CacheState.DOWNLOADED
              && cacheStatus != CacheState.PLAYING
              && cacheStatus != CacheState.PAUSED);
        }

        if (canStream)
          addMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);

        if (isCurrentTrackPlaying() && audioService.isPlaying())
          addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);

        if (isCurrentTrackPlaying() && (audioService.isPlaying()
            || audioService.isPaused()))
          addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
      }
      else
      {
        // With no service, isCurrentTrackPlaying() is false, so the condition short-circuits to
        // true and Play is offered without touching audioService.
        if (audioService == null)
        {
          // Add the play item
          if (!isCurrentTrackPlaying() || !audioService.isPlaying())
            addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
        }
        else
        {
          // Add the play item
          if (!isCurrentTrackPlaying() || !audioService.isPlaying())
            addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);

          if (isCurrentTrackPlaying() && audioService.isPlaying())
            addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);

          // Add the stop item
          if (isCurrentTrackPlaying() && (audioService.isPlaying()
              || audioService.isPaused()))
            addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
        }
      }

      // Rewind is offered only when the cached seek bar shows a position past zero.
      if (this.seekBar != null && seekBar.getProgress() > 0)
        addMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);

      if (audioCacheService.isDownloaded(getCurrentFileUrl()))
        addMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
    }
  }

  private boolean isQueuedOrDownloading(String fromUri)
  {
    if (audioCacheService == null)
      return false;

    CacheState cacheStatus = audioCacheService.getStatus(fromUri);

    return (cacheStatus == CacheState.QUEUED
        || cacheStatus == CacheState.DOWNLOADING);
  }

  private boolean isDownloading(String fromUri)
  {
    if (audioCacheService == null)
      return false;

    CacheState cacheStatus = audioCacheService.getStatus(fromUri);

    return (cacheStatus == CacheState.DOWNLOADING);
  }

  /**
   * Recomputes visibility each time the menu is shown. Goto needs the same playlist as the service
   * and a current index that is set and differs from the shown one. Unlike updateMenuItems, the
   * cache items also require downloadEnabled here, and cancel counts QUEUED as well as
   * DOWNLOADING.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoTrackItem != null)
    {
      if (playlist != null && audioService != null)
      {
        boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean newTrackChanged = playlist.getCurrentIndex() != -1 && playlist.getCurrentIndex() != trackIndex;

        gotoTrackItem.setVisible(matchesCurrentPlaylist && newTrackChanged);
      }
      else
        gotoTrackItem.setVisible(false);
    }

    if (downloadEnabled && audioCacheService != null && playlist != null)
    {
      String fileUrl = getCurrentFileUrl();

      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean isCacheable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(fileUrl));

      if (downloadItem != null)
      {
        boolean canDownload = canDownload(fileUrl);

        downloadItem.setVisible(isCacheable && canDownload);
      }

      if (cancelDownloadItem != null)
      {
        boolean isDownloading = isQueuedOrDownloading(fileUrl);

        cancelDownloadItem.setVisible(isCacheable && isDownloading);
      }

      if (deleteItem != null)
      {
        boolean isCached = audioCacheService.isDownloaded(getCurrentFileUrl());

        deleteItem.setVisible(isCached);
      }
    }
    else
    {
      // Hide download, cancel download and delete
      if (downloadItem != null)
        downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
        deleteItem.setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * 0xFFFFFFFF means no toolbar color, in which case the backgrounds are left as they are. The
   * accent is applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int colorToolbar, int colorAccent)
  {
    if (colorToolbar != 0xFFFFFFFF)
    {
      toolbarColor = colorToolbar;

      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null)
        linearLayout.setBackgroundColor(toolbarColor);

      linearLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (linearLayout != null)
        linearLayout.setBackgroundColor(toolbarColor);
    }

    applyToolbarColor(colorAccent);
  }

  /**
   * Loads the playlist if needed, shows the remembered or starting track and reads the play-mode
   * preference. It then binds both services unless bound or pending, registers the receivers once,
   * and finally refreshes the seek bar.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // Update the playlist
    if (playlist == null)
      playlist = Podcast38432_PlaylistManager.getLoadedPlaylist();

    if (playlist != null)
    {
      // Show the track index
      int trackIndex;

      // The assignment inside the call also sets the local, which shadows the field.
      if (this.trackIndex != -1)
        showTrack(trackIndex = this.trackIndex);
      else
      {
        // Use the starting intent the first time
        Intent startingIntent = getIntent();

        if (startingIntent != null)
        {
          trackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);

          if (trackIndex != -1)
            showTrack(trackIndex);
        }
      }
    }

    // Read the default play mode
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the audio service
    if (!this.audioServiceBound && !this.audioBindPending)
    {
      // The audio service is only bound here with a START intent; it is started later, in
      // startAudioService, when playback begins.
      this.audioBindPending = true;

      Intent playbackServiceIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
      playbackServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

      // Bind to the service
      bindService(playbackServiceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind to the audio cache service
    if (!this.cacheServiceConnected && !this.cacheBindPending)
    {
      // The cache service is started before binding so it keeps running after unbinding.
      // BIND_ADJUST_WITH_ACTIVITY lets the system weigh the service's importance by this
      // activity's visibility.
      this.cacheBindPending = true;

      // Make sure the service is running
      Intent fileDownloadIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(fileDownloadIntent);

      // Bind to the service
      bindService(fileDownloadIntent, this.audioCacheConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
    }
    else if (cacheServiceConnected && this.audioCacheService != null)
    {
      // Already connected from an earlier start: the same cache files are selected again.
      this.audioCacheService.setCurrentFile("audio_cache.dat");
      this.audioCacheService.preloadFile("Podcast38432_cache.dat");
    }

    // Register for broadcast events
    if (this.audioServiceReceiver == null)
    {
      // Each receiver is registered only when its field is null, and onStop clears the fields
      // after unregistering, so registrations never pile up across starts.
      IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
      filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.callara.broadcast.POSITION_CHANGED");
      filter.addAction("com.callara.broadcast.TRACK_CHANGED");
      filter.addAction("com.callara.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }

    // Register for broadcast events
    if (this.fileDownloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null)
        localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
    }

    // Register for broadcast events
    if (this.audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.callara.AudioCache.broadcast.LOADED");
      filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.callara.AudioCache.broadcast.DELETED");
      filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.callara.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.audioCacheReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
    }

    // Make sure that setupSeekBar is called at least once
    setupSeekBar();
  }

  /**
   * The blink timer is stopped before teardown so no tick runs after the activity is gone.
   */
  @Override
  public void onDestroy()
  {
    blinkScheduler.stop();
    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /**
   * A relaunch into the existing instance adopts the currently loaded playlist if there is one and
   * shows the requested track. A missing TRACK_INDEX keeps the current track.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      setIntent(intent);

      // Update the playlist
      Playlist loadedPlaylist = Podcast38432_PlaylistManager.getLoadedPlaylist();

      if (loadedPlaylist != null)
        this.playlist = loadedPlaylist;

      // Show the track index
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

      if (trackIndex != -1)
        showTrack(trackIndex);
    }
  }

  /**
   * Saves the cache while the reference is still set, then unbinds, unregisters the receivers and
   * drops the cached status and seek bar views.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // Save audio cache
    AudioCacheService.saveCache(this, audioCacheService);

    // Unbind from the audio service
    if (this.audioServiceBound || this.audioBindPending)
    {
      // Unbinding also runs while a bind is still pending, because bindService already registered
      // the connection.
      unbindService(this.audioConnection);

      this.audioServiceBound = false;
      this.audioBindPending = false;
      this.audioService = null;
    }

    // Unbind from the audio cache service
    if (this.cacheServiceConnected)
    {
      // The cache service is unbound only once its connection has arrived.
      unbindService(this.audioCacheConnection);

      this.cacheServiceConnected = false;
      this.cacheBindPending = false;
      this.audioCacheService = null;
    }

    // Unregister broadcast events
    if (this.audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.fileDownloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }

    if (this.audioCacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }

    this.statusTextView = null;
    this.seekBar = null;
  }

  /**
   * finish is called before the superclass handling, so back always closes this screen.
   */
  @Override
  public void onBackPressed()
  {
    finish();

    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Stores the shown index, including -1, for onCreate to restore.
    outState.putInt("Track", trackIndex);
  }
}
