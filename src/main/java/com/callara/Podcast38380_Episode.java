/*
 * Shows one podcast episode from the shared playlist and drives its playback and offline caching
 * through two bound services. onStart fetches the playlist from Podcast38380_PlaylistManager,
 * loads the track at trackIndex or the intent's TRACK_INDEX, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them. Button clicks and both menus become PLAY, PAUSE, STOP, DOWNLOAD
 * and DELETE intents or direct service calls. The receivers feed playback state, position,
 * download progress and cache status back into the seek bar, status text, blinking time label and
 * menu items. Both services connect asynchronously, so the handlers test their references for null
 * before use.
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

public class Podcast38380_Episode extends AndromoActivity
{
  /**
   * Gates the download entries. When false, onPrepareOptionsMenu hides download, cancel and
   * delete, and onCreateContextMenu leaves out download and download-and-play.
   */
  private static boolean downloadsEnabled;

  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
   * passing "material".
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * The three receivers are created and registered in onStart only while null, and unregistered
   * and nulled again in onStop, so each start registers exactly one of each.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * cacheBinding is set as soon as bindService is requested and cacheBound once the connection
   * arrives. onStart checks both so it does not issue a second bind while the first is still
   * pending.
   */
  private boolean cacheBinding;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Flipped on every BlinkTimer tick to alternate the current-time label between visible and
   * invisible.
   */
  private boolean blinkVisible;
  private int swatchColor;
  private Playlist playlist;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * The views below are looked up lazily on first use and cached; onStop clears statusView and
   * seekBar so a restarted activity looks them up again.
   */
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView statusView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Same pairing as cacheBinding/cacheBound but for AudioService: audioServiceBinding marks a
   * pending bind and serviceBound a live connection. onStop unbinds when either is set.
   */
  private boolean serviceBound;
  private boolean audioServiceBinding;
  private AudioService audioService;
  private MenuItem gotoTrackItem;
  /**
   * -1 means the resource id has not been looked up yet. onCreate resolves it from the class name
   * through ResourceLookup.getId, and loadTrack reads the name back through
   * ResourceLookup.getName.
   */
  int fallbackTitleId = -1;
  /**
   * Index of the displayed episode in playlist; -1 means none is loaded. It is saved under "Track"
   * in onSaveInstanceState and restored in onCreate.
   */
  private int trackIndex = -1;
  private boolean showShareAction = true;
  /**
   * Replaced on each onStart by PodcastPreferences.getDefaultPlayMode. In startPlayback, STREAM
   * plays a remote item without downloading it, and any other value takes the download path.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private final Handler uiHandler = new Handler();
  /**
   * Used until applyTint replaces it. applyTint(-1) keeps this value when the toolbar theme
   * attribute is not found.
   */
  private int tintColor = -536870913;

  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Runs after bindService succeeds and reconciles the activity's playlist with whatever the
   * service already holds before the UI is refreshed.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder carries a reference to the service instance. If that reference is empty, the
      // method returns before serviceBound is set, so later calls keep treating the service as
      // absent.
      audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      if (audioService == null) {
        return;
      }
      serviceBound = true;
      Podcast38380_Episode.this.updateSeekBar();
      if (playlist != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with a non-empty playlist is handled with care so that playback from another
        // list is not cut off.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // With the same playlist, the activity adopts the service's object so its current index
          // and playback state match what is actually playing. A different list is replaced only
          // when the service is not preparing, playing or paused.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
          } else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }
        else
        {
          // A service with no playlist, or an empty one, simply takes this activity's playlist
          // with player type 2.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        supportInvalidateOptionsMenu();
        // When the service is paused on this exact track, the blinking time label is stopped so
        // the paused position shows steadily.
        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
        {
          AudioItem item = playlist.getCurrentItem();
          if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
            Podcast38380_Episode.this.stopBlink();
          }
        }
        return;
      }
      // With no playlist of its own, the activity adopts the service's playlist. This happens only
      // when the service runs player type 2 and the playlist was created by this activity class,
      // matched by the exact name or by the name fragment. It then loads the service's current
      // track.
      Playlist servicePlaylist = audioService.getPlaylist();
      if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
      {
        String thisClassName = Podcast38380_Episode.this.getClass().getName();
        if ((thisClassName.equals(servicePlaylist.activityClassName)) || (thisClassName.contains(servicePlaylist.classNameFragment)))
        {
          playlist = servicePlaylist;
          Podcast38380_Episode.this.loadTrack(playlist.getCurrentIndex());
        }
      }
    }

    public final void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
      audioService = null;
    }
  };

  /**
   * Runs after the cache service binds: it selects the cache files, shows the cached status of the
   * loaded track and refreshes the menu items.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      cacheBound = true;
      if (audioCacheService != null)
      {
        // Selects the shared cache file and preloads this podcast's own file. onStart repeats the
        // same pair when the service is already bound.
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preloadFile("Podcast38380_cache.dat");
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
          {
              Podcast38380_Episode.this.updateCacheStatus(item.uri);
            // Only when the audio service is not on this track does the seek bar take the position
            // saved in the cache. Otherwise the live position from updateSeekBar and
            // progressUpdater must not be overwritten.
            boolean isCurrent = false;
            if (audioService != null) {
              isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
            }
            if (!isCurrent) {
                updateSeekFromCache(item.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    public final void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      audioCacheService = null;
    }
  };
  /**
   * Each tick shows the current-time label if blinkVisible is true and hides it otherwise, then
   * flips the flag, giving a visible/invisible cycle while playback is stopped or preparing.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (currentTimeView != null)
      {
        TextView timeView;
        int visibility;
        if (blinkVisible) {
          timeView = currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          timeView = currentTimeView;
          visibility = View.INVISIBLE;
        }
        timeView.setVisibility(visibility);

        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the player position once a second while the service is playing. It reposts itself
   * through seekBar.postDelayed and ends as soon as the service stops playing; updateSeekBar
   * restarts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused())))
      {
        boolean samePlaylist = false;
        
        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
          samePlaylist = true;
        }
        // When the service is on another playlist or another track, the bar is left alone, but the
        // polling loop still continues while the service plays.
        if ((!samePlaylist) || (audioService.currentTrackIndex != trackIndex)) {

        } else {
            int position = audioService.getCurrentPosition();
          // A position of zero or below shows the start, with progress 0 and "0:00".
          if (position > 0)
          {
            seekBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.formatTime(position));

          }
          else
          {
            seekBar.setProgress(0);
              setCurrentTimeText("0:00");
          }
        }
        if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Lazy lookup of the seek bar. Callers that get a non-null result then use the seekBar field
   * directly.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    return seekBar;
  }

    /**
     * Prefers the cache's status for url and uses defaultState only when there is no cache service
     * or the status is NONE. For example, a downloaded episode that starts playing shows
     * DOWNLOADED rather than PLAYING.
     */
    private CacheState getStatusOrDefault(String url, CacheState defaultState)
  {
    CacheState state = CacheState.NONE;
    if (audioCacheService != null) {
      state = audioCacheService.getStatus(url);
    }
    if (state != CacheState.NONE) {
      defaultState = state;
    }
    return defaultState;
  }

  /**
   * Applies one text color to the play and pause icons (via an SRC_IN color filter) and to five
   * text views. Passing -1 asks for the text color of the toolbar theme. If that theme attribute
   * resolves to 0, tintColor keeps its previous value.
   */
  private void applyTint(int color)
  {
      int themeId;
    if (color == -1)
    {
        themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        tintColor = color;
      }
    }
    else
    {
      tintColor = color;
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
        textView.setTextColor(tintColor);
    }

    textView = (TextView)findViewById(R.id.status_text);
    if (textView != null) {
        textView.setTextColor(tintColor);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
        textView.setTextColor(tintColor);
    }

    TextView infoText = (TextView)findViewById(R.id.track_text);
    if (infoText != null) {
        infoText.setTextColor(tintColor);
    }

    infoText = (TextView)findViewById(R.id.date_text);
    if (infoText != null) {
        infoText.setTextColor(tintColor);
    }
  }

    /**
     * startService delivers the intent every time, but the bind is requested only once. When
     * already bound, the connection callback will not fire again, so the seek bar is refreshed
     * here instead.
     */
    private void startAndBindAudioService(Intent intent)
  {
        startService(intent);
    if (!serviceBound)
    {
      audioServiceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
    }
      updateSeekBar();
  }

    /**
     * Skips ids already present, so branches of onCreateContextMenu that offer the same entry
     * cannot add it twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
  {
      if (menu.findItem(itemId) != null) {
          return;
      }
      menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
  }

    /**
     * STOPPED and READY clear the status text; every other state shows its own label.
     */
    private void showStatus(CacheState state)
  {
      if (statusView == null) {
      statusView = ((TextView)findViewById(R.id.status_text));
    }
    if (statusView != null) {
      if ((state == CacheState.STOPPED) || (state == CacheState.READY)) {
        statusView.setText("");
      }
      else {
          statusView.setText(state.getLabel(this));
      }
    }
  }

    /**
     * Picks a playback route by item kind and cache state, in this order: local file or asset
     * plays directly; a non-remote item does nothing; a remote item without the cache service
     * shows an error; a downloaded item plays from the cache; STREAM mode streams; otherwise a
     * download is started if canDownload allows it.
     */
    private void startPlayback(PlayerType mode)
  {
    if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
    {
      if (audioService != null)
      {
        // The service receives this playlist before the PLAY intent, so the TRACK_INDEX extra
        // refers to this list and not to one the service held before.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
          // Local files and assets skip every cache check and go straight to the player, so a
          // missing cache service does not block them.
          if ((item.isLocalFile()) || (item.isAsset()))
        {
          Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          // Playback resumes from the seek bar's position. The same value is stored as the cache
          // level so the position survives even if the PLAY intent is not handled.
          int position = getSeekProgress();
          intent.putExtra("com.callara.extra.SEEK_TO", position);
          if (audioCacheService != null) {
            audioCacheService.setLevel(item.uri, position);
          }
          showStatus(CacheState.PLAYING);
          startAndBindAudioService(intent);
        }
          else if (item.isRemote() == false)
        {

        }
          else if (audioCacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
        else if (audioCacheService.isDownloaded(item.uri))
        {
          Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          int position = getSeekProgress();
          intent.putExtra("com.callara.extra.SEEK_TO", position);
          audioCacheService.setLevel(item.uri, position);
          // Shows STREAMING only when the service is already on this file and still streaming it;
          // otherwise it shows PLAYING, since the file is in the cache.
          showStatus(((audioService == null) || (isCurrentFile(audioService.getCurrentItem().uri) == false) || (audioService.isStreaming() == false)) ? CacheState.PLAYING : CacheState.STREAMING);
          startAndBindAudioService(intent);
        }
        else if (mode == PlayerType.STREAM)
        {
          Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          int position = getSeekProgress();
          intent.putExtra("com.callara.extra.SEEK_TO", position);
          audioCacheService.setLevel(item.uri, position);
          // The reverse of the downloaded case: shows PLAYING only when the service is on this
          // file and already playing a cached copy; otherwise it shows STREAMING.
          showStatus(((audioService == null) || (isCurrentFile(audioService.getCurrentItem().uri) == false) || (audioService.isPlayingCachedFile() == false)) ? CacheState.STREAMING : CacheState.PLAYING);
          startAndBindAudioService(intent);
        }
        else if (canDownload(item.uri))
        {
          String url = item.uri;
          if ((url != null) && (url.length() > 0))
          {
            // Downloads need external storage. The seek position is stored as the cache level
            // before download(url, true) so playback can later start where the bar was.
            if (StorageUtils.isExternalStorageAvailable())
            {
              audioCacheService.setLevel(item.uri, getSeekProgress());
              if (audioCacheService.download(url, true) == false) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    }
  }

    /**
     * true shows the pause button and hides play, false the reverse. The buttons container is also
     * rewired so that tapping anywhere on it does the matching action.
     */
    private void setPlayControlsVisible(boolean playing)
  {
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
         buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

    }
    int pauseVisibility;
    int playVisibility;

    if (playButton != null) {
         ImageButton playControl = playButton;
      playVisibility = playing ? View.GONE : View.VISIBLE;
        playControl.setVisibility(playVisibility);
    }
    if (pauseButton != null) {
      ImageButton pauseControl = pauseButton;
      pauseVisibility = playing ? View.VISIBLE : View.GONE;
      pauseControl.setVisibility(pauseVisibility);
    }
  }

    /**
     * Returns false without the cache service. Otherwise it returns true for every state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new
     * download.
     */
    private boolean canDownload(String url)
  {
    if (audioCacheService == null) {
      return false;
    }
    CacheState state = audioCacheService.getStatus(url);
    if ((state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING)) {
            return true;
    }
    return false;
  }

  /**
   * Shows the episode at index and makes it the current track. When the playlist has no item
   * there, trackIndex and the views stay as they were.
   */
  private void loadTrack(int index) {
    String podcastName;
    if (playlist != null) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateText = "";
        // A parsable date becomes an abbreviated relative span at minute resolution, measured from
        // now. An unparsable date is shown as the raw string, and a missing one hides the date
        // view.
        if ((item.date != null) && (item.date.length() > 0)) {
          Date date = DateParser.parse(item.date);
          Date now = new Date();
          if (date != null) {
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else {
            dateText = item.date;
          }
        }
        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(title);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        // Position text is one-based: trackIndex 2 in a 10-item playlist is formatted with x_of_y
        // as 3 and 10.
        if ((trackIndex != -1) && (playlist != null)) {
          String positionText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (trackText != null) {
            trackText.setText(positionText);
            trackText.setVisibility(View.VISIBLE); }
        }
        else
        {
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }

        TextView dateView = (TextView)findViewById(R.id.date_text);
        if ((dateText != null) && (dateText.length() > 0)) {
          if (dateView != null) {
           dateView.setText(dateText);
            dateView.setVisibility(View.VISIBLE); }
        }
        else {
         if (dateView != null) {
           dateView.setVisibility(View.GONE);
         }
        }
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null) {
          // Only a null description falls back to no_description; an empty string is shown as it
          // is.
          if (description == null) {
            description = getString(R.string.no_description);
          }
                descriptionText.setText(description);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine =  findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if (( "".length() > 0)) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE); }
        if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
            artistText.setText("");
            artistText.setVisibility(View.VISIBLE); }
        }      else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE); }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE); }
        if (artistText != null) {
            artistText.setVisibility(View.GONE); }
       }

        // The download progress bar stays visible only if the cache reports this episode as
        // DOWNLOADING.
        updateCacheStatus(item.uri);
        if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // duration is in seconds and the seek bar works in milliseconds, so 1800 becomes a max of
        // 1800000. A duration of zero leaves the previous total and max untouched.
        if (item.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The cached position is applied first. syncPlaybackState runs last and, when the service
        // is playing this track, replaces it with the live position through updateSeekBar.
        updateSeekFromCache(item.uri);
        updateGotoTrackItem();
        updateMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
      StringBuilder nameBuilder = new StringBuilder().append("Podcast (");
      podcastName = ResourceLookup.getName(this, fallbackTitleId);
      nameBuilder.append(podcastName).append(")");
    }
  }
}

  /**
   * True when the service is bound and holds the same playlist as this activity, whichever track
   * it is on.
   */
  private boolean isPlaylistActive() {
    if ((audioService != null) && (playlist != null)) {
      if (playlist.isSamePlaylist(audioService.getPlaylist())) {
        return true;
      }
    }
    return false;
  }

  private boolean isDownloading(String url) {
    if (audioCacheService == null) {
      return false;
    }
      return audioCacheService.getStatus(url) == CacheState.DOWNLOADING;
  }

  /**
   * Compares with the playlist's own current index, not with the service's track index.
   */
  private boolean isCurrentTrack() {
    return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
  }

  private boolean isQueuedOrDownloading(String url) {
    if (audioCacheService == null) {
      return false;
    }
    CacheState state = audioCacheService.getStatus(url);
    if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
      return true;
    }
    return false;
  }

  /**
   * True when the service holds this playlist and is positioned on the displayed track. It does
   * not check whether that track is actually playing or paused.
   */
  private boolean isCurrentTrackPlaying() {
    if (audioService != null) {
      if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Null or empty URLs never match, so broadcasts without a file extra are ignored.
   */
  private boolean isCurrentFile(String url) {
    return (url != null) && (url.length() > 0) && (url.equals(getCurrentFileUrl()));
  }

  private CacheState getCacheStatus(String url) {
    if (audioCacheService != null) {
        return audioCacheService.getStatus(url);
    }
    return CacheState.NONE;
  }

  /**
   * Only pauses when the service is on the displayed track. The cache entry is marked PAUSED
   * before the PAUSE intent goes out, so the status reads correctly as soon as the next broadcast
   * arrives.
   */
  private void pauseTrack() {
    if (audioService != null) {
      if (playlist != null) {
        boolean isCurrent = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          isCurrent = audioService.currentTrackIndex == trackIndex;
        }
        if (isCurrent) {
          if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
          }
          startService(new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
      }
    }
  }

  /**
   * Falls back to 0 when the seek bar is absent, which makes playback start from the beginning.
   */
  private int getSeekProgress() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  private void setStatusMessage(String message) {
    if (statusView == null) {
      statusView = ((TextView)findViewById(R.id.status_text));
    }
    if (statusView != null) {
        statusView.setText(message);
    }
  }

  /**
   * Returns an empty string when no item is loaded. isCurrentFile and the receivers require a
   * non-empty URI, so nothing matches it.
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

  private void updateCacheStatus(String url) {
    if (audioCacheService != null) {
      showStatus(audioCacheService.getStatus(url));
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Restores the position saved in the cache for url; it does nothing without the cache service.
   */
  private void updateSeekFromCache(String url) {
    if (audioCacheService != null) {
      int position = audioCacheService.getPosition(url);
      // Zero or missing saved positions show the start.
      if ((position > 0) && (getSeekBar() != null)) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.formatTime(position));
      } else if (getSeekBar() != null) {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
    }
  }

  /**
   * Offers a jump back to the playlist's current track. It shows only when the service is bound, a
   * track is loaded, the service holds this playlist and the displayed track is not the current
   * one. The menu is invalidated only when the visibility actually changes.
   */
  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean wasVisible = gotoTrackItem.isVisible();
      boolean validTrack = (audioService != null) && (trackIndex != -1);
      boolean shouldShow = (validTrack) && (isPlaylistActive()) && (!isCurrentTrack());
      if (wasVisible != shouldShow) {
        gotoTrackItem.setVisible(shouldShow);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Each item's visibility is compared before setting so the options menu is invalidated only on a
   * real change. This path uses isDownloading for the cancel item, while onPrepareOptionsMenu uses
   * isQueuedOrDownloading and also checks downloadsEnabled.
   */
  private void updateMenuItems() {
    // set when any item's visibility changed
    boolean changed = false;
    if ((audioCacheService != null) && (playlist != null)) {
      String url = getCurrentFileUrl();
      AudioItem item = playlist.getItem(trackIndex);
      boolean showMenu;
      // Download and cancel items appear only for streamable items that are not yet downloaded,
      // and delete only for streamable items that are.
      if ((item != null) && (item.isRemote()) && (!audioCacheService.isDownloaded(url))) {
        showMenu = true;
      } else {
        showMenu = false;
      }
      if (downloadItem != null) {
        boolean wasVisible = downloadItem.isVisible();
        boolean shouldShow = (showMenu) && (canDownload(url));
        if (wasVisible != shouldShow) {
          downloadItem.setVisible(shouldShow);
          changed = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean wasVisible = cancelDownloadItem.isVisible();
        boolean shouldShow = (showMenu) && (isDownloading(url));
        if (wasVisible != shouldShow) {
          cancelDownloadItem.setVisible(shouldShow);
          changed = true;
        }
      }
      if (deleteItem != null) {
        boolean wasVisible = deleteItem.isVisible();
        boolean shouldShow = (item != null) && (item.isRemote()) && (audioCacheService.isDownloaded(getCurrentFileUrl()));
        if (wasVisible != shouldShow) {
          deleteItem.setVisible(shouldShow);
          changed = true;
        }
      }
    } else {
      // Without the cache service or a playlist, the three download-related items are hidden.
      if ((downloadItem != null) && (downloadItem.isVisible())) {
        downloadItem.setVisible(false);
        changed = true;
      }
      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
        cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if ((deleteItem != null) && (deleteItem.isVisible())) {
        deleteItem.setVisible(false);
        changed = true;
      }
    }

    if (changed)
      supportInvalidateOptionsMenu();
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Brings the controls in line with the service for the displayed track. If the service is on
   * another track, the play button shows and blinking stops; if the service is unbound, nothing
   * changes.
   */
  private void syncPlaybackState()
  {
    if (audioService != null && !isCurrentTrackPlaying())
    {
      setPlayControlsVisible(false);
      stopBlink();
    }
    else if (audioService != null)
    {
      setPlayControlsVisible(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getPlaybackState();
      if (state == AudioService.PlaybackState.Playing)
      {
        updateSeekBar();
        startBlink();
        showStatus(getStatusOrDefault(getCurrentFileUrl(), CacheState.PLAYING));
      }
      else if (state == AudioService.PlaybackState.Paused)
      {
        stopBlink();
        showStatus(CacheState.PAUSED);
      }
      else if (state == AudioService.PlaybackState.Stopped)
      {
        // After a stop, the bar first goes to zero and then to the position saved in the cache, if
        // there is one, and the time label blinks.
        resetSeekBar();
        updateSeekFromCache(getCurrentFileUrl());
        startBlink();
        showStatus(getStatusOrDefault(getCurrentFileUrl(), CacheState.STOPPED));
      }
      else if (state == AudioService.PlaybackState.Preparing)
      {
        startBlink();
        // The buffering message appears only for remote items that are not downloaded; local or
        // cached items keep the current status text while preparing.
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          if ((item != null) && (item.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri))))
          {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Clears the seek bar and time text without touching the saved cache position.
   */
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Looks the seek bar up again on every call. It shows live player data when the service is
   * prepared on this track, and the cached position otherwise. It then installs the drag listener
   * and sets the play/pause buttons.
   */
  private void updateSeekBar() {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((this.seekBar != null) && (this.audioService != null)) {
        boolean audioPlayingMedia = this.playlist != null;
        if ((audioPlayingMedia) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) {
          audioPlayingMedia = true;
        }
        else {
          audioPlayingMedia = false;
        }
        audioPlayingMedia = (audioPlayingMedia) && (this.audioService.currentTrackIndex == this.trackIndex);
        // Live branch: the max comes from the player's duration, the current and total texts are
        // filled, and progressUpdater is scheduled if the service is playing.
        if ((this.audioService.isPrepared()) && (audioPlayingMedia)) {
          this.seekBar.setMax(this.audioService.getDuration());
          int time = this.audioService.getCurrentPosition();
          String text;
          if (time > 0) {
            this.seekBar.setProgress(time);
            text = TimeFormatter.formatTime(time);
          }
          else {
            this.seekBar.setProgress(0);
            text = "0:00";
          }
         setCurrentTimeText(text);
          time = this.audioService.getDuration();
          if (time > 0)
            text = TimeFormatter.formatTime(time);
          else {
            text = "0:00";
          }
          setTotalTimeText(text);
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          AudioItem item;
          if (this.playlist != null) {
            item = this.playlist.getItem(this.trackIndex);
          } else {
            item = null;
          }
          // Idle branch: shows the position saved in the cache, or 0 when there is no cache
          // service or no loaded item.
          if ((this.audioCacheService != null) && (item != null)) {
            int position = this.audioCacheService.getPosition(item.uri);
            String text;
            if (position > 0) {
              this.seekBar.setProgress(position);
              text = TimeFormatter.formatTime(position);
            }
            else {
              this.seekBar.setProgress(0);
              text = "0:00";
            }
            setCurrentTimeText(text);
          } else {
            this.seekBar.setProgress(0);
          }
        }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        // Only user drags act. The service seeks only when it is on this track, but the cache
        // level is updated either way, so the next PLAY starts from the dragged position through
        // SEEK_TO.
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          if ((fromUser) && (audioService != null)) {
            boolean samePlaylist = false;
            if (playlist != null) {
              samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            if ((samePlaylist) && (audioService.currentTrackIndex == trackIndex)) {
              audioService.seekTo(progress);
            }
              setCurrentTimeText(TimeFormatter.formatTime(progress));
            if (audioCacheService != null) {
              audioCacheService.setLevel(getCurrentFileUrl(), progress);
            }
          }
        }

        public final void onStartTrackingTouch(SeekBar bar) {
        }

        public final void onStopTrackingTouch(SeekBar bar) {
        }
      });
      // The pause button shows only when the service is playing and is on the displayed track.
      boolean audioShowControls = this.audioService.isPlaying();
      audioShowControls = (audioShowControls) && (audioPlayingMedia);
      setPlayControlsVisible(audioShowControls);
    }
  }

  /**
   * Stops the timer and leaves the label visible, whatever phase the blink was in.
   */
  private void stopBlink() {
    if (this.blinkTimer != null) {
      this.blinkTimer.stop();
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Requires the time view to have been looked up; otherwise the timer is not started.
   */
  private void startBlink() {
    if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
      this.blinkTimer.start();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  protected String getActivityTitleForAnalytics()
  {
      return getString(R.string.Podcast38380_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
      return "Podcast Episode";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return true;
  }

  /**
   * Asks the shared navigation helper whether the parent screen can be reached.
   */
  protected boolean isParentReachable()
  {
      return navigationHelper.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * finish() runs before the default back handling, so the activity closes even if super would
   * otherwise do something else.
   */
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }

  /**
   * Context menu ids match those added in onCreateContextMenu: 11 download and play, 12 download,
   * 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases 11, 14
   * and 15 break out of the switch and reach the analytics title lookup before returning true.
   */
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    switch (menuItem.getItemId()) {
      default:
          return super.onContextItemSelected(menuItem);

      case 15:
          startPlayback(playerType);
          break;

      case 14:
          startPlayback(PlayerType.STREAM);
          break;

      case 16:
          if (isCurrentTrackPlaying()) {
              pauseTrack();
          }
          return true;

      case 17:
          if (isPlaylistActive()) {
              Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
              startService(stopIntent);
          }
          return true;

      case 18:
              // Rewind seeks the service to 0 and zeroes the cached level of the playlist's
              // current item. The visible bar is reset only when the displayed track is the one in
              // the service.
              if (isPlaylistActive())
          {
            this.audioService.seekTo(0);
            if ((this.audioCacheService != null) && (this.playlist != null))
            {
              AudioItem item = this.playlist.getCurrentItem();
              if (item != null) {
                this.audioCacheService.setLevel(item.uri, 0);
              }
            }
            if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
            {
              this.seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
          }
          return true;

      case 11:
      {
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(this.trackIndex);
          if (item != null)
          {
            // A fresh request code from IdGenerator keeps this PendingIntent distinct from earlier
            // ones instead of replacing them. The intent is handed to the cache so playback can
            // start once the download finishes.
            int requestCode = IdGenerator.nextId();
            PendingIntent playIntent = Podcast38380.buildPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
              break;
            }
            // With the cache service unbound, the same download-and-autoplay request goes out as a
            // DOWNLOAD intent carrying the URI, the autoplay flag and the PendingIntent.
            Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
            downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
            startService(downloadIntent);
            break;
          }
        }
          return true;
      }


      case 12:
        if (this.audioCacheService != null)
        {
            this.audioCacheService.download(getCurrentFileUrl(), false);
        }
        else
        {
          Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
          downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
          return true;

      case 13:
          if (this.audioCacheService != null) {
              this.audioCacheService.cancelDownload(getCurrentFileUrl());
          }
          return true;

      case 19:
        if (this.audioCacheService != null)
        {
            this.audioCacheService.deleteDownload(getCurrentFileUrl());
        }
        else
        {
            Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
          startService(deleteIntent);
        }
          return true;
    }
    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * Inflates the controls, wires the buttons and restores trackIndex. Loading the track itself is
   * left to onStart, since in a new instance the playlist is still null here.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);


    setToolbarTitle(R.string.Podcast38380_activity_title);

    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.episode_controls);
      // NO_ID keeps the id the inflated layout already declares instead of assigning a new one.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this.playClickListener);
      // Each control is registered for a context menu so a long press opens the audio menu built
      // in onCreateContextMenu.
      registerForContextMenu(this.playButton);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this.pauseClickListener);
      registerForContextMenu(this.pauseButton);
    }
    if (this.buttonsView == null) {
      this.buttonsView = findViewById(R.id.buttons);
    }
    if (this.buttonsView != null) {
      registerForContextMenu(this.buttonsView);
    }
    if (this.fallbackTitleId == -1) {
      this.fallbackTitleId = ResourceLookup.getId(this, "com.callara.Podcast38380");
    }
    if (savedInstanceState != null)
    {
      // Restored index is loaded here only if a playlist already exists; otherwise onStart loads
      // it after fetching the playlist.
      this.trackIndex = savedInstanceState.getInt("Track");
      if ((this.playlist != null) && (this.trackIndex != -1))
      {
          loadTrack(this.trackIndex);
      }
    }
    if ((this.playlist != null) && (this.trackIndex == -1))
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast38380_PlaylistManager.getCurrentPlaylist();
          loadTrack(index);
      }
    }
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The volume keys control playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 selects the toolbar theme's text color; onToolbarSwatchReady later reapplies a tint from
    // the palette.
    applyTint(-1);
  }

  /**
   * Entries depend on the cache state and on whether the service is on this track. A remote, not
   * yet downloaded item gets download, cancel, stream, pause and stop entries; other items get
   * play, pause and stop. Rewind and delete are added after either branch.
   */
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
      super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      AudioItem item = this.playlist.getItem(this.trackIndex);
      if ((item != null) && (item.isRemote()) && (this.audioCacheService.isDownloaded(getCurrentFileUrl()) == false))
      {
        if ((downloadsEnabled) && (canDownload(getCurrentFileUrl())))
        {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileUrl())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        CacheState state = getCacheStatus(getCurrentFileUrl());
        // Stream is offered unless the cache already reports STREAMING, DOWNLOADING, DOWNLOADED,
        // PLAYING or PAUSED for this file.
        boolean canStream = (state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING) && (state != CacheState.PAUSED);
        if (canStream) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        if ((isCurrentTrackPlaying()) && (this.audioService.isPlaying())) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isCurrentTrackPlaying()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else if (this.audioService == null)
      {
        if ((isCurrentTrackPlaying() == false) || (this.audioService.isPlaying() == false)) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
      }
      else
      {
        if ((isCurrentTrackPlaying() == false) || (this.audioService.isPlaying() == false)) {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        if ((isCurrentTrackPlaying()) && (this.audioService.isPlaying())) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if ((isCurrentTrackPlaying()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }

      // Rewind is offered only when the bar has moved past the start.
      if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {

        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      if (this.audioCacheService.isDownloaded(getCurrentFileUrl()))
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }

  /**
   * Keeps references to the goto, download, cancel and delete items so later code can toggle them.
   * The share item is pinned to the toolbar with its icon, or removed when showShareAction is
   * false.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    Object shareItem;
    if (this.showShareAction)
    {
        shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
          ((MenuItem)shareItem).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
            ((MenuItem)shareItem).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            ((MenuItem)shareItem).setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
      return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Repeats the ad load into contentAdLayout after the superclass's delayed hook.
   */
  public void onDelayedAdLoad()
  {
      super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops the blink timer so its runnable does not keep toggling a view of a destroyed activity.
   */
  public void onDestroy()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.stop();
    }
    super.onDestroy();
  }

  /**
   * Reuses this instance for a new launch intent: it adopts the manager's current playlist when
   * there is one and loads the requested index. An intent without TRACK_INDEX keeps the displayed
   * track.
   */
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      setIntent(intent);
      Playlist currentPlaylist = Podcast38380_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
          this.playlist = currentPlaylist;
      }
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1)
          loadTrack(index);
    }
  }

  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    Intent intent;
    switch (menuItem.getItemId())
    {
      default:
          return super.onOptionsItemSelected(menuItem);

        // Most cases return on their own. Only share breaks out to the startActivity call below
        // the switch.
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;


          case R.id.stop:
            if (isPlaylistActive()) {
                startService(new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            }
            return true;

        // Same rewind as context item 18: the service seeks to 0 and the current item's cached
        // level is cleared.
        case R.id.rewind:
            if (isPlaylistActive())
            {
                this.audioService.seekTo(0);

              if ((this.audioCacheService != null) && (this.playlist != null))
              {
                AudioItem item = this.playlist.getCurrentItem();
                if (item != null) {
                  this.audioCacheService.setLevel(item.uri, 0);
                }
              }
              if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
              {
                this.seekBar.setProgress(0);
                setCurrentTimeText("0:00");
              }
            }
            return true;

        // Loads the playlist's current track into this screen, or explains with a toast why there
        // is none.
        case R.id.goto_current_track:
          if (playlist != null) {
            int index = playlist.getCurrentIndex();
            if (index != -1) {
              loadTrack(index);
            } else {
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          return true;


        case R.id.download:
            if (audioCacheService != null)
            {
                audioCacheService.download(getCurrentFileUrl(), false);
            }
            else
            {
                Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
                downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;

        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;

        case R.id.delete:
            if (audioCacheService != null)
        {
            audioCacheService.deleteDownload(getCurrentFileUrl());
        }
        else
        {
            Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
          startService(deleteIntent);
        }
        return true;

  // Share text is "title (artist, album, date) uri", built from whichever parts are present. With
  // a title "Ep 5", album "Show", no artist and a parsable date, it reads "Ep 5 (Show, <formatted
  // date>) " followed by the URI. Without a playlist, the activity title is shared instead.
  case R.id.share:
  {
    String episodeText = "";
    String shareText = getTitle().toString();
    if (playlist != null)
    {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
      {
            String trackTitle = item.title, artist = item.artist, album = item.album;
            String title = trackTitle;
            boolean hasArtist;
        boolean hasAlbum;
        boolean hasDate;
        if ((artist != null) && (artist.length() > 0))
          hasArtist = true;
        else {
            hasArtist = false;
        }
        if ((album != null) && (album.length() > 0))
          hasAlbum = true;
        else {
          hasAlbum = false;
        }
        String dateText = item.date;
          Date date;
        if ((dateText != null) && (dateText.length() > 0))
          hasDate = true;
        else {
            hasDate = false;
        }
        // builds "title (artist, series, date)" from whichever parts are present
        if ((hasArtist) || (hasAlbum) || (hasDate))
        {
          title = title + " (";
          if (hasArtist)
          {
            title = title + artist;
            if (hasAlbum) {
                title = title + ", " + album;
            }
            if (hasDate)
            {
                date = DateParser.parse(dateText);
              if (date != null)
              {
                  // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short absolute date; an
                  // unparsable date string is left out, leaving only the preceding parts.
                  title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
          }
          else if (hasAlbum)
          {
              title = title + album;
            if (hasDate)
            {
                date = DateParser.parse(dateText);
              if (date != null)
              {
                  title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
          }
          else if (hasDate)
          {
              date = DateParser.parse(dateText);
              if (date != null)
              {
                  title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
          }
          title = title + ")";
        }
        episodeText = title + " ";

        episodeText = episodeText + item.uri;

      }
      shareText = episodeText;
    }
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    // The episode text is wrapped in the listening_to string resource and sent as plain text with
    // ACTION_SEND.
    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
    intent = shareIntent;
    break;
  }
      }

      // Only the share case breaks out of the switch; intent is the SEND intent.
      startActivity(intent);

      return true;
  }

  public void onPause()
  {
    super.onPause();
  }

  /**
   * Recomputes visibility every time the menu is prepared, so it corrects anything updateMenuItems
   * left out. Goto needs the service on the same playlist and a current index that is set and
   * differs from the displayed track.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {

    boolean canShow;
    if (gotoTrackItem != null) {
      if ((this.playlist != null) && (this.audioService != null)) {
        canShow = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        gotoTrackItem.setVisible((canShow) && (currentIndex != -1) && (currentIndex != this.trackIndex));
      } else {
        gotoTrackItem.setVisible(false);
      }
    }
    // Disabling downloads, or a missing cache service or playlist, hides all three download items.
    if ((!downloadsEnabled) || (this.audioCacheService == null) || (this.playlist == null)) {
      if (this.downloadItem != null) {
        this.downloadItem.setVisible(false);
      }
      if (this.cancelDownloadItem != null) {
        this.cancelDownloadItem.setVisible(false);
      }
      if (this.deleteItem != null)
        this.deleteItem.setVisible(false);
    } else {
      String url = getCurrentFileUrl();
      AudioItem item = this.playlist.getItem(this.trackIndex);
      if ((item != null) && (item.isRemote()) && (this.audioCacheService.isDownloaded(url) == false)) {
        canShow = true;
      } else {
        canShow = false;
      }
      if (this.downloadItem != null) {
        this.downloadItem.setVisible((canShow) && (canDownload(url)));
      }
      if (this.cancelDownloadItem != null) {
        this.cancelDownloadItem.setVisible((canShow) && (isQueuedOrDownloading(url)));
      }
      if (this.deleteItem != null) {
        this.deleteItem.setVisible((item != null) && (item.isRemote()) && (this.audioCacheService.isDownloaded(getCurrentFileUrl())));
      }
    }
      return super.onPrepareOptionsMenu(menu);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
      super.onRestoreInstanceState(savedInstanceState);
  }

  public void onResume()
  {
      super.onResume();
  }

  public void onSaveInstanceState(Bundle outState)
  {
      super.onSaveInstanceState(outState);
      outState.putInt("Track", this.trackIndex);
  }

  /**
   * Loads the track, reads the play mode, binds both services and registers the receivers, then
   * refreshes the seek bar with whatever is bound so far. The connection callbacks refresh again
   * once the services arrive.
   */
  public void onStart()
  {
    super.onStart();
    int index;
    if (this.playlist == null) {
      this.playlist = Podcast38380_PlaylistManager.getCurrentPlaylist();
    }
    if (this.playlist != null)
    {
      if (this.trackIndex != -1) {
        index = this.trackIndex;
          loadTrack(index);
      }
      else
      {
          Intent intent = getIntent();
        if (intent != null)
        {
          index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1)
              loadTrack(index);
        }
      }
    }
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The audio service is bound but not started here; it is started only when a PLAY intent goes
    // out through startAndBindAudioService.
    if ((this.serviceBound == false) && (this.audioServiceBinding == false))
    {
        this.audioServiceBinding = true;
        Intent audioIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
      audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if ((this.cacheBound == false) && (this.cacheBinding == false))
    {
      this.cacheBinding = true;
      Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started before binding so it keeps running after onStop unbinds, for
      // example to finish a download. BIND_IMPORTANT raises its priority while bound.
      startService(cacheIntent);
      bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((this.cacheBound) && (this.audioCacheService != null))
    {
        this.audioCacheService.setCurrentFile("audio_cache.dat");
        this.audioCacheService.preloadFile("Podcast38380_cache.dat");
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
        audioFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.callara.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
          // LocalBroadcastManager delivers only broadcasts sent within this app's process.
          this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
      }
    }
    if (this.fileDownloaderReceiver == null)
    {
      IntentFilter downloadFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
        downloadFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
      downloadFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
      downloadFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null) {
          this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, downloadFilter);
      }
    }
    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
        cacheFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
        cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
      }
    }
      // Usually runs before either connection is up, and then only re-fetches the seek bar.
      updateSeekBar();
  }

  public void onStop()
  {
    super.onStop();
    // The cache is saved while the service reference is still held, before the unbind below clears
    // it.
    AudioCacheService.saveCache(this, this.audioCacheService);
    if (this.serviceBound || this.audioServiceBinding)
    {
      // Unbinding also covers a bind that is still pending, so no connection arrives after the
      // activity stops.
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.audioServiceBinding = false;
      this.audioService = null;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
      this.cacheBinding = false;
      this.audioCacheService = null;
    }
    if (this.audioServiceReceiver != null)
    {
        this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.fileDownloaderReceiver != null)
    {
        this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }
    if (this.audioCacheServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    this.statusView = null;
    this.seekBar = null;
  }

    /**
     * -1 means no palette color was found and the backgrounds are left alone. textColor is passed
     * on to applyTint, where -1 again falls back to the theme.
     */
    protected void onToolbarSwatchReady(int color, int textColor)
  {
    if (color != -1)
    {
        this.swatchColor = color;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
          layout.setBackgroundColor(this.swatchColor);
      }
      layout = (LinearLayout)findViewById(R.id.episode_header);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    applyTint(textColor);
  }

  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  final class PauseClickListener
    implements View.OnClickListener
  {
    private PauseClickListener()
    {
    }

    public final void onClick(View view) {
      pauseTrack();
    }
  }

  final class PlayClickListener
    implements View.OnClickListener
  {
    private PlayClickListener()
    {
  }

    /**
     * Plays with the play mode read from the preferences in onStart.
     */
    public final void onClick(View view) {
      startPlayback(playerType);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Reacts to cache-service broadcasts. Except for LOADED, which matches the two cache file names,
   * each action is handled only when its URI matches the displayed episode.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(final Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
        if (fileName != null)
        {
          // Only the two cache files this activity selected trigger a menu refresh; loads of other
          // files are ignored.
          if ((fileName.equals("audio_cache.dat") == false) && (fileName.equals("Podcast38380_cache.dat") == false))
            return;
            updateMenuItems();
        }
      }
      else
      {
        int level;
        String downloadedUri;
        if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
          String downloadingUri = intent.getStringExtra("com.callara.extra.FROM_URI");
          if ((downloadingUri != null) && (downloadingUri.length() > 0) && (downloadingUri.equals(getCurrentFileUrl()))) {
              updateMenuItems();
          }
        }
        else
        {
          String errorUri;
          if ((!"com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
          {
            if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
              String deletedUri = intent.getStringExtra("com.callara.extra.FROM_URI");
              // A deletion shows a message for 4500 ms, then restores the status from the player's
              // state, or from the cache when the player is idle or unbound, and refreshes the
              // menus.
              if ((deletedUri != null) && (deletedUri.length() > 0) && (deletedUri.equals(getCurrentFileUrl())))
              {
                  setStatusMessage(context.getString(R.string.status_deleted));
                if (uiHandler != null)
                {
                  uiHandler.postDelayed(new Runnable()
                  {
                    public void run()
                    {
                      if (audioService != null)
                      {
                        if (audioService.isPlaying())
                        {
                            showStatus(CacheState.PLAYING);
                        }
                        else if (audioService.isPaused())
                        {
                            showStatus(CacheState.PAUSED);
                        }
                        else if (audioCacheService != null)
                        {
                            showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                        }
                      }
                      else if (audioCacheService != null)
                      {
                          showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                      }
                      updateMenuItems();
                      }
                  }, 4500);
                }
                Toast.makeText(Podcast38380_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
              }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
            {
              String cancelledUri = intent.getStringExtra("com.callara.extra.FROM_URI");
              if ((cancelledUri != null) && (cancelledUri.length() > 0) && (cancelledUri.equals(getCurrentFileUrl())))
              {
                  showStatus(CacheState.CANCELLED);
                  updateMenuItems();
              }
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
              errorUri = intent.getStringExtra("com.callara.extra.FROM_URI");
              if ((errorUri != null) && (errorUri.length() > 0) && (errorUri.equals(getCurrentFileUrl())))
              {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    showStatus(CacheState.ERROR);
                }
          updateMenuItems();
              }
            }
            else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
              String statusFile = intent.getStringExtra("com.callara.extra.FILE");
              if ((statusFile != null) && (statusFile.length() > 0) && (statusFile.equals(getCurrentFileUrl())))
              {
                String statusName = intent.getStringExtra("com.callara.extra.STATUS");
                  if (statusName == null) {
                      return;
                  }
                // valueOf throws IllegalArgumentException for a name that is not a CacheState
                // constant.
                CacheState state = CacheState.valueOf(statusName);
                showStatus(state);
                  updateMenuItems();
              }
            }
          }
          else {
              // DOWNLOADED and ALREADY_IN_CACHE are treated alike: progress is hidden, the menus
              // are refreshed and the status becomes DOWNLOADED.
              downloadedUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                  if ((downloadedUri != null) && (downloadedUri.length() > 0) && (downloadedUri.equals(getCurrentFileUrl()))) {
                      hideDownloadProgress();
                      updateMenuItems();
                      showStatus(CacheState.DOWNLOADED);
                      if ((audioCacheService != null) && (playlist != null)) {
                             if (isCurrentTrackPlaying()) {
                                 // isCurrentTrackPlaying guarantees a bound service here, so its
                                 // position can be read directly.
                                 level = audioService.getCurrentPosition();
                             }
                             else {
                                 level = -1;
                             }
                             // The download keeps the player's current position as its level when
                             // the service is on this track.
                             if (level != -1) {
                                 audioCacheService.setLevelWithStatus(downloadedUri, level, CacheState.DOWNLOADED);
                             }
                             else {
                                 audioCacheService.setStatus(downloadedUri, CacheState.DOWNLOADED);
                             }
                      }
                  }

          }
        }
      }
    }

  }

  /**
   * Reacts to audio-service broadcasts about playback state, position, track changes and errors;
   * the now-playing text change is received but ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      Object extra;
      if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
        extra = intent.getStringExtra("com.callara.extra.STATE");
        int serviceType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
        // A state change applies to this screen only when it comes from player type 2 and its
        // current item is the playlist's current item at the displayed index. Any other state
        // change resets the view to the idle look: play button, zeroed bar and blinking time.
        if ((serviceType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem()))) {
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf((String)extra);
          Podcast38380_Episode.this.setPlayControlsVisible(state == AudioService.PlaybackState.Playing);
          if (state == AudioService.PlaybackState.Playing) {
            Podcast38380_Episode.this.updateSeekBar();
            Podcast38380_Episode.this.startBlink();
            showStatus(Podcast38380_Episode.this.getStatusOrDefault(getCurrentFileUrl(), CacheState.PLAYING));
          } else if (state == AudioService.PlaybackState.Paused) {
            Podcast38380_Episode.this.stopBlink();
            showStatus(CacheState.PAUSED);
          } else if (state == AudioService.PlaybackState.Stopped) {
            Podcast38380_Episode.this.resetSeekBar();
            Podcast38380_Episode.this.startBlink();
            showStatus(Podcast38380_Episode.this.getStatusOrDefault(getCurrentFileUrl(), CacheState.STOPPED));
          } else if (state == AudioService.PlaybackState.Preparing) {
            Podcast38380_Episode.this.startBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if ((item != null) && (item.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri)))) {
                Podcast38380_Episode.this.setStatusMessage(getString(R.string.buffering));
              }
            }
          }
          // After a switch to Playing, the goto item is rechecked because the playlist's current
          // track may now differ from the displayed one.
          if (AudioService.PlaybackState.valueOf((String)extra) == AudioService.PlaybackState.Playing)
            Podcast38380_Episode.this.updateGotoTrackItem();
        } else {
          Podcast38380_Episode.this.resetSeekBar();
          Podcast38380_Episode.this.setPlayControlsVisible(false);
          Podcast38380_Episode.this.startBlink();
        }
      } else {
        if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
          extra = intent.getStringExtra("com.callara.extra.FILE");
          // Position updates for the displayed file move the bar and are saved as the cache level,
          // so the position survives a restart.
          if (Podcast38380_Episode.this.isCurrentFile((String)extra)) {
            int currentPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
            if (Podcast38380_Episode.this.getSeekBar() != null) {
              Podcast38380_Episode.this.seekBar.setProgress(currentPosition);
                Podcast38380_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
            }
            if (Podcast38380_Episode.this.audioCacheService != null) {
                Podcast38380_Episode.this.audioCacheService.setLevel((String)extra, currentPosition);
            }
          }
          return;
        }if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          return;
        }
          if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
              int newIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
              // A track change is followed only when the service is on this playlist and moved to
              // another index, so the screen keeps showing what is playing.
              if (newIndex != trackIndex && Podcast38380_Episode.this.isPlaylistActive()) {
                  Podcast38380_Episode.this.loadTrack(newIndex);
              }
              return;
          }
          if (("com.callara.broadcast.ERROR".equals(action)) && (audioService != null)) {
              showStatus(CacheState.ERROR);
          }

        }
    }

  }

  /**
   * Reacts to raw download broadcasts for the displayed episode: progress updates the text and
   * bar, while cancel and error hide the bar and refresh the menus.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fileUri;
      if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFileUrl())))
        {
          long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
          long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
          // With a known total, both byte counts go through TimeFormatter.toProgressValue for the
          // bar's max and progress, and the bar hides once progress reaches the total. An unknown
          // total of 0 shows only the bytes downloaded so far.
          if (total > 0L)
          {
            String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
              setStatusMessage(progressText);
            int progressValue = TimeFormatter.toProgressValue(progress);
            int totalValue = TimeFormatter.toProgressValue(total);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
                downloadProgress.setMax(totalValue);
                downloadProgress.setProgress(progressValue);
                downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
            }
          }
          else
          {
            String bytesText = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
              setStatusMessage(bytesText);
          }
            updateMenuItems();
        }
        return;
      }
      if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFileUrl())))
        {
            showStatus(CacheState.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
        }
      }
      else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
      {
        fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFileUrl())))
        {
          String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else {
              showStatus(CacheState.ERROR);
          }
            hideDownloadProgress();
            updateMenuItems();
        }
      }
    }
  }

}
