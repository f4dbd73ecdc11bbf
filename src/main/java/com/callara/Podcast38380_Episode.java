package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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
  private static boolean downloadsEnabled;

  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private LocalBroadcastManager broadcastManager;
  private boolean cacheBinding;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private boolean blinkVisible;
  private int swatchColor;
  private Playlist playlist;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView statusView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private boolean serviceBound;
  private boolean audioServiceBinding;
  private AudioService audioService;
  private MenuItem gotoTrackItem;
  int fallbackTitleId = -1;
  private int trackIndex = -1;
  private boolean showShareAction = true;
  private PlayerType playerType = PlayerType.STREAM;
  private final Handler uiHandler = new Handler();
  private int tintColor = -536870913;

  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      if (audioService == null) {
        return;
      }
      serviceBound = true;
      Podcast38380_Episode.this.updateSeekBar();
      if (playlist != null)
      {
        Playlist localPlaylist = audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // The service playlist is adopted when it is the same one, so index and state stay
          // shared. A different playlist is replaced only when the service is not preparing,
          // playing or paused, so this screen never interrupts other playback.
          if (playlist.isSamePlaylist(localPlaylist)) {
            playlist = localPlaylist;
          } else if ((localPlaylist.playbackState != AudioService.PlaybackState.Preparing) && (localPlaylist.playbackState != AudioService.PlaybackState.Playing) && (localPlaylist.playbackState != AudioService.PlaybackState.Paused))
          {
            audioService.setPlaylist(playlist);
            // Repeat mode 2 is set each time this screen hands its playlist to the service.
            audioService.playerType = 2;
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        supportInvalidateOptionsMenu();
        // Blinking stops only when the service is paused on exactly this track.
        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
        {
          AudioItem localAudioItem = playlist.getCurrentItem();
          if ((localAudioItem != null) && (localAudioItem.isSameAs(audioService.getCurrentItem()))) {
            Podcast38380_Episode.this.stopBlink();
          }
        }
        return;
      }
      // With no playlist of its own, the screen adopts the service's local-player playlist only
      // when that playlist was created for this class: an exact class name match or a name
      // fragment match.
      Playlist localPlaylist = audioService.getPlaylist();
      if ((localPlaylist != null) && (localPlaylist.size() > 0) && (audioService.getPlayerType() == 2))
      {
        String str = Podcast38380_Episode.this.getClass().getName();
        if ((str.equals(localPlaylist.activityClassName)) || (str.contains(localPlaylist.classNameFragment)))
        {
          playlist = localPlaylist;
          Podcast38380_Episode.this.loadTrack(playlist.getCurrentIndex());
        }
      }
    }

    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      serviceBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      // cacheBound is set even if the weak reference has been cleared, so onStop still unbinds.
      audioCacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
      cacheBound = true;
      if (audioCacheService != null)
      {
        // The shared cache file becomes current, and this podcast's own cache file is preloaded;
        // the receiver filters its LOADED broadcast on these same two names.
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preloadFile("Podcast38380_cache.dat");
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(trackIndex);
          if (localAudioItem != null)
          {
              Podcast38380_Episode.this.updateCacheStatus(localAudioItem.uri);
            boolean bool = false;
            if (audioService != null) {
              // A cached seek position is applied only when the service is not already on this
              // track; otherwise the live position from updateSeekBar wins.
              bool = (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
            }
            if (!bool) {
                updateSeekFromCache(localAudioItem.uri);
            }
          }
          updateMenuItems();
        }
      }
    }

    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      cacheBound = false;
      audioCacheService = null;
    }
  };
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (currentTimeView != null)
      {
        TextView localTextView;
        int visibility;
        // Each tick flips currentTimeView between visible and invisible, giving a blink with half
        // the timer period.
        if (blinkVisible) {
          localTextView = currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          localTextView = currentTimeView;
          visibility = View.INVISIBLE;
        }
        localTextView.setVisibility(visibility);

        blinkVisible = !blinkVisible;
      }
    }
  });
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused())))
      {
        boolean bool = false;
        
        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
          bool = true;
        }
        // The position is written only when the service is on this same playlist and track, but a
        // reschedule still happens while it plays, so a track switch back is picked up.
        if ((!bool) || (audioService.currentTrackIndex != trackIndex)) {

        } else {
            int i = audioService.getCurrentPosition();
          // Positions of zero or less show as 0:00 rather than a formatted negative time.
          if (i > 0)
          {
            seekBar.setProgress(i);
              setCurrentTimeText(TimeFormatter.formatTime(i));

          }
          else
          {
            seekBar.setProgress(0);
              setCurrentTimeText("0:00");
          }
        }
        // Repeats once per second only while playing; pausing or stopping ends the loop until
        // updateSeekBar posts it again.
        if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  private SeekBar getSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    return seekBar;
  }

    /**
     * Returns the live cache state for the URL unless that state is NONE or no cache service is
     * bound; then the fallback is used.
     */
    private CacheState getStatusOrDefault(String paramString, CacheState paramCacheState)
  {
    CacheState localCacheState = CacheState.NONE;
    if (audioCacheService != null) {
      localCacheState = audioCacheService.getStatus(paramString);
    }
    if (localCacheState != CacheState.NONE) {
      paramCacheState = localCacheState;
    }
    return paramCacheState;
  }

  private void applyTint(int paramInt)
  {
      int i;
    // -1 means no colour was given: the toolbar theme attribute is resolved instead. If that
    // attribute is missing, tintColor keeps its last value, the initial one being -536870913.
    if (paramInt == -1)
    {
        i = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (i != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
        tintColor = paramInt;
      }
    }
    else
    {
      tintColor = paramInt;
    }
    ImageView localImageView = (ImageView)findViewById(R.id.play);
    if (localImageView != null) {
      localImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.pause);
    if (localImageView != null) {
      localImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.time_current);
    if (localTextView1 != null) {
        localTextView1.setTextColor(tintColor);
    }

    localTextView1 = (TextView)findViewById(R.id.status_text);
    if (localTextView1 != null) {
        localTextView1.setTextColor(tintColor);
    }

    localTextView1 = (TextView)findViewById(R.id.time_total);
    if (localTextView1 != null) {
        localTextView1.setTextColor(tintColor);
    }

    TextView localTextView2 = (TextView)findViewById(R.id.track_text);
    if (localTextView2 != null) {
        localTextView2.setTextColor(tintColor);
    }

    localTextView2 = (TextView)findViewById(R.id.date_text);
    if (localTextView2 != null) {
        localTextView2.setTextColor(tintColor);
    }
  }

    private void startAndBindAudioService(Intent paramIntent)
  {
        startService(paramIntent);
    // The service is always started so that it outlives this activity; it is bound only when not
    // already bound, and otherwise the seek bar is refreshed right away.
    if (!serviceBound)
    {
      audioServiceBinding = true;
        bindService(paramIntent, audioServiceConnection, 1);
        return;
    }
      updateSeekBar();
  }

    /**
     * Skips ids already present, because the context menu builder can reach the same item from
     * more than one branch.
     */
    private static void addMenuItem(ContextMenu paramContextMenu, int paramInt1, int paramInt2)
  {
      if (paramContextMenu.findItem(paramInt1) != null) {
          return;
      }
      paramContextMenu.add(0, paramInt1, 0, paramInt2);
  }

    private void showStatus(CacheState paramCacheState)
  {
      if (statusView == null) {
      statusView = ((TextView)findViewById(R.id.status_text));
    }
    if (statusView != null) {
      // STOPPED and READY give an empty status line instead of a label.
      if ((paramCacheState == CacheState.STOPPED) || (paramCacheState == CacheState.READY)) {
        statusView.setText("");
      }
      else {
          statusView.setText(paramCacheState.getLabel(this));
      }
    }
  }

    private void startPlayback(PlayerType paramPlayerType)
  {
    if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }
      AudioItem localAudioItem = playlist.getItem(trackIndex);
      if (localAudioItem != null)
      {
          // Local files and assets skip every cache check and go straight to the player, so a
          // missing cache service does not block them.
          if ((localAudioItem.isLocalFile()) || (localAudioItem.isAsset()))
        {
          Intent localIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          localIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
          localIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          // The seek bar position is both sent as the start offset and stored as the cache level,
          // so a later resume starts from the same point.
          int j = getSeekProgress();
          localIntent.putExtra("com.callara.extra.SEEK_TO", j);
          if (audioCacheService != null) {
            audioCacheService.setLevel(localAudioItem.uri, j);
          }
          showStatus(CacheState.PLAYING);
          startAndBindAudioService(localIntent);
        }
          else if (localAudioItem.isRemote() == false)
        {

        }
          else if (audioCacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
        }
        else if (audioCacheService.isDownloaded(localAudioItem.uri))
        {
          Intent localIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          localIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
          localIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          int j = getSeekProgress();
          localIntent.putExtra("com.callara.extra.SEEK_TO", j);
          audioCacheService.setLevel(localAudioItem.uri, j);
          // A downloaded file is labelled STREAMING only when the service is already on this same
          // URL and still streaming it; otherwise PLAYING. getCurrentItem() is dereferenced
          // without a null check whenever audioService is set.
          showStatus(((audioService == null) || (isCurrentFile(audioService.getCurrentItem().uri) == false) || (audioService.isStreaming() == false)) ? CacheState.PLAYING : CacheState.STREAMING);
          startAndBindAudioService(localIntent);
        }
        else if (paramPlayerType == PlayerType.STREAM)
        {
          Intent localIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          localIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
          localIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          int j = getSeekProgress();
          localIntent.putExtra("com.callara.extra.SEEK_TO", j);
          audioCacheService.setLevel(localAudioItem.uri, j);
          // For a streamed track the label is PLAYING only when the service is on this URL and has
          // it fully buffered; otherwise STREAMING.
          showStatus(((audioService == null) || (isCurrentFile(audioService.getCurrentItem().uri) == false) || (audioService.isPlayingCachedFile() == false)) ? CacheState.STREAMING : CacheState.PLAYING);
          startAndBindAudioService(localIntent);
        }
        else if (canDownload(localAudioItem.uri))
        {
          String str = localAudioItem.uri;
          if ((str != null) && (str.length() > 0))
          {
            // Downloads need external storage; without it a toast is shown and nothing is queued.
            if (StorageUtils.isExternalStorageAvailable())
            {
              audioCacheService.setLevel(localAudioItem.uri, getSeekProgress());
              if (audioCacheService.download(str, true) == false) {
                Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
            }
          }
        }
      }
    }
  }

    private void setPlayControlsVisible(boolean paramBoolean)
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
         // The whole control row acts as the visible button: pause while playing, play otherwise.
         buttonsView.setOnClickListener(paramBoolean ? pauseClickListener : playClickListener);

    }
    int j;
    int k;

    if (playButton != null) {
         ImageButton localImageButton1 = playButton;
      k = paramBoolean ? View.GONE : View.VISIBLE;
        localImageButton1.setVisibility(k);
    }
    if (pauseButton != null) {
      ImageButton localImageButton2 = pauseButton;
      j = paramBoolean ? View.VISIBLE : View.GONE;
      localImageButton2.setVisibility(j);
    }
  }

    private boolean canDownload(String paramString)
  {
    if (audioCacheService == null) {
      return false;
    }
    CacheState localCacheState = audioCacheService.getStatus(paramString);
    // Blocked while a download is queued, running, finished or the file is playing from cache;
    // every other state, NONE included, allows one.
    if ((localCacheState != CacheState.QUEUED) && (localCacheState != CacheState.DOWNLOADING) && (localCacheState != CacheState.DOWNLOADED) && (localCacheState != CacheState.PLAYING)) {
            return true;
    }
    return false;
  }

  private void loadTrack(int paramInt) {
    String str1;
    if (playlist != null) {
      AudioItem localAudioItem = playlist.getItem(paramInt);
      if (localAudioItem != null) {
        // trackIndex changes only when the index maps to an item; an invalid index leaves the
        // screen as it was.
        trackIndex = paramInt;
        String str2 = localAudioItem.title;
        String str3 = localAudioItem.description;
        String str4 = "";
        if ((localAudioItem.date != null) && (localAudioItem.date.length() > 0)) {
          Date localDate1 = DateParser.parse(localAudioItem.date);
          Date localDate2 = new Date();
          if (localDate1 != null) {
            // The relative time uses minute resolution (60000 ms). A date string that cannot be
            // parsed is shown raw.
            str4 = DateUtils.getRelativeTimeSpanString(localDate1.getTime(), localDate2.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else {
            str4 = localAudioItem.date;
          }
        }
        TextView localTextView1 = (TextView)findViewById(R.id.title_text);
        if (localTextView1 != null) {
          localTextView1.setText(str2);
        }
        TextView localTextView2 = (TextView)findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null)) {
          // Shows a one-based position, e.g. index 2 in a playlist of 10 gives "3" of "10".
          String str5 = getString(R.string.x_of_y, new Object[] { Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()) });
          if (localTextView2 != null) {
            localTextView2.setText(str5);
            localTextView2.setVisibility(0); }
        }
        else
        {
          if (localTextView2 != null) {
            localTextView2.setVisibility(8);
          }
        }

        TextView localTextView5 = (TextView)findViewById(R.id.date_text);
        if ((str4 != null) && (str4.length() > 0)) {
          if (localTextView5 != null) {
           localTextView5.setText(str4);
            localTextView5.setVisibility(0); }
        }
        else {
         if (localTextView5 != null) {
           localTextView5.setVisibility(8);
         }
        }
        TextView localTextView6 = (TextView)findViewById(R.id.description_text);
        if (localTextView6 != null) {
          if (str3 == null) {
            str3 = getString(R.string.no_description);
          }
                localTextView6.setText(str3);
        }

        TextView localTextView7 = (TextView)findViewById(R.id.artist_heading);
        View localView1 =  findViewById(R.id.artist_line);
        TextView localTextView8 = (TextView)findViewById(R.id.artist_text);
        // The condition is on a constant empty string, so the artist views always take the hidden
        // branch below.
        if (( "".length() > 0)) {
            if (localTextView7 != null) {
                localTextView7.setVisibility(0); }
        if (localView1 != null) {
            localView1.setVisibility(0);
        }
        if (localTextView8 != null) {
            localTextView8.setText("");
            localTextView8.setVisibility(0); }
        }      else {
        if (localTextView7 != null) {
          localTextView7.setVisibility(8); }
        if (localView1 != null) {
          localView1.setVisibility(8); }
        if (localTextView8 != null) {
            localTextView8.setVisibility(8); }
       }

        updateCacheStatus(localAudioItem.uri);
        if (getCacheStatus(localAudioItem.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        if (localAudioItem.duration > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(localAudioItem.duration));
            if (getSeekBar() != null)
            {
                // The item duration is in seconds while the seek bar works in milliseconds, e.g.
                // 90 s gives a max of 90000.
                seekBar.setMax(localAudioItem.duration * 1000);
            }
        }
        updateSeekFromCache(localAudioItem.uri);
        updateGotoTrackItem();
        updateMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
      StringBuilder localStringBuilder = new StringBuilder().append("Podcast (");
      str1 = ResourceLookup.getName(this, fallbackTitleId);
      localStringBuilder.append(str1).append(")");
    }
  }
}

  private boolean isPlaylistActive() {
    if ((audioService != null) && (playlist != null)) {
      if (playlist.isSamePlaylist(audioService.getPlaylist())) {
        return true;
      }
    }
    return false;
  }

  private boolean isDownloading(String paramString) {
    if (audioCacheService == null) {
      return false;
    }
      return audioCacheService.getStatus(paramString) == CacheState.DOWNLOADING;
  }

  private boolean isCurrentTrack() {
    return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
  }

  private boolean isQueuedOrDownloading(String paramString) {
    if (audioCacheService == null) {
      return false;
    }
    CacheState localCacheState = audioCacheService.getStatus(paramString);
    if ((localCacheState == CacheState.QUEUED) || (localCacheState == CacheState.DOWNLOADING)) {
      return true;
    }
    return false;
  }

  private boolean isCurrentTrackPlaying() {
    if (audioService != null) {
      if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
        return true;
      }
    }
    return false;
  }

  private boolean isCurrentFile(String paramString) {
    // An empty or null URL never counts as current, because getCurrentFileUrl returns "" when
    // there is no track.
    return (paramString != null) && (paramString.length() > 0) && (paramString.equals(getCurrentFileUrl()));
  }

  private CacheState getCacheStatus(String url) {
    if (audioCacheService != null) {
        return audioCacheService.getStatus(url);
    }
    return CacheState.NONE;
  }

  private void pauseTrack() {
    if (audioService != null) {
      if (playlist != null) {
        boolean bool = false;
        // Pausing is sent only when the service is on this playlist and track, so the pause button
        // cannot stop other audio; the cache entry is marked PAUSED first.
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          bool = audioService.currentTrackIndex == trackIndex;
        }
        if (bool) {
          if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
          }
          startService(new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
      }
    }
  }

  private int getSeekProgress() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  private void setStatusMessage(String paramString) {
    if (statusView == null) {
      statusView = ((TextView)findViewById(R.id.status_text));
    }
    if (statusView != null) {
        statusView.setText(paramString);
    }
  }

  /**
   * Returns "" rather than null when there is no playlist or no item at trackIndex.
   */
  private String getCurrentFileUrl() {
    if (playlist != null) {
      AudioItem localAudioItem = playlist.getItem(trackIndex);
      if (localAudioItem != null) {
        return localAudioItem.uri;
      }
    }
    return "";
  }

  private void updateCacheStatus(String paramString) {
    if (audioCacheService != null) {
      showStatus(audioCacheService.getStatus(paramString));
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(8);
    }
  }

  private void updateSeekFromCache(String paramString) {
    if (audioCacheService != null) {
      int i = audioCacheService.getPosition(paramString);
      // Zero or missing saved positions show the start.
      if ((i > 0) && (getSeekBar() != null)) {
        seekBar.setProgress(i);
        setCurrentTimeText(TimeFormatter.formatTime(i));
      } else if (getSeekBar() != null) {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }
    }
  }

  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean bool1 = gotoTrackItem.isVisible();
      boolean validTrack = (audioService != null) && (trackIndex != -1);
      boolean bool2 = (validTrack) && (isPlaylistActive()) && (!isCurrentTrack());
      // The menu is invalidated only on a real visibility change, to avoid needless rebuilds.
      if (bool1 != bool2) {
        gotoTrackItem.setVisible(bool2);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTimeText(String paramString) {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(paramString);
  }

  private void updateMenuItems() {
    // set when any item's visibility changed
    boolean changed = false;
    if ((audioCacheService != null) && (playlist != null)) {
      String url = getCurrentFileUrl();
      AudioItem localAudioItem = playlist.getItem(trackIndex);
      boolean showMenu;
      // Download and cancel items appear only for streamable items that are not yet downloaded,
      // and delete only for streamable items that are.
      if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!audioCacheService.isDownloaded(url))) {
        showMenu = true;
      } else {
        showMenu = false;
      }
      if (downloadItem != null) {
        boolean bool1 = downloadItem.isVisible();
        boolean bool2 = (showMenu) && (canDownload(url));
        if (bool1 != bool2) {
          downloadItem.setVisible(bool2);
          changed = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean bool1 = cancelDownloadItem.isVisible();
        boolean bool2 = (showMenu) && (isDownloading(url));
        if (bool1 != bool2) {
          cancelDownloadItem.setVisible(bool2);
          changed = true;
        }
      }
      if (deleteItem != null) {
        boolean bool1 = deleteItem.isVisible();
        boolean bool2 = (localAudioItem != null) && (localAudioItem.isRemote()) && (audioCacheService.isDownloaded(getCurrentFileUrl()));
        if (bool1 != bool2) {
          deleteItem.setVisible(bool2);
          changed = true;
        }
      }
    } else {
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

    // The menu is rebuilt once after all three items are checked, not once per item.
    if (changed)
      supportInvalidateOptionsMenu();
  }

  private void setCurrentTimeText(String paramString)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(paramString);
  }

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
      AudioService.PlaybackState localPlaybackState = audioService.getPlaybackState();
      if (localPlaybackState == AudioService.PlaybackState.Playing)
      {
        updateSeekBar();
        startBlink();
        showStatus(getStatusOrDefault(getCurrentFileUrl(), CacheState.PLAYING));
      }
      else if (localPlaybackState == AudioService.PlaybackState.Paused)
      {
        stopBlink();
        showStatus(CacheState.PAUSED);
      }
      else if (localPlaybackState == AudioService.PlaybackState.Stopped)
      {
        resetSeekBar();
        updateSeekFromCache(getCurrentFileUrl());
        startBlink();
        showStatus(getStatusOrDefault(getCurrentFileUrl(), CacheState.STOPPED));
      }
      else if (localPlaybackState == AudioService.PlaybackState.Preparing)
      {
        startBlink();
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(trackIndex);
          // The buffering text appears only for streamed items that are not in the cache.
          if ((localAudioItem != null) && (localAudioItem.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isDownloaded(localAudioItem.uri))))
          {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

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

  private void updateSeekBar() {
    // The view is looked up again on every call, since onStop clears the cached reference.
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
        // Live service values are used only when the service is prepared and on this track;
        // otherwise the position saved in the cache is shown.
        if ((this.audioService.isPrepared()) && (audioPlayingMedia)) {
          this.seekBar.setMax(this.audioService.getDuration());
          int i = this.audioService.getCurrentPosition();
          String text;
          if (i > 0) {
            this.seekBar.setProgress(i);
            text = TimeFormatter.formatTime(i);
          }
          else {
            this.seekBar.setProgress(0);
            text = "0:00";
          }
         setCurrentTimeText(text);
          i = this.audioService.getDuration();
          if (i > 0)
            text = TimeFormatter.formatTime(i);
          else {
            text = "0:00";
          }
          setTotalTimeText(text);
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          AudioItem localAudioItem;
          if (this.playlist != null) {
            localAudioItem = this.playlist.getItem(this.trackIndex);
          } else {
            localAudioItem = null;
          }
          if ((this.audioCacheService != null) && (localAudioItem != null)) {
            int i = this.audioCacheService.getPosition(localAudioItem.uri);
            String text;
            if (i > 0) {
              this.seekBar.setProgress(i);
              text = TimeFormatter.formatTime(i);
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
      // A new listener replaces the old one on every refresh.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
        {
          // Only user drags act. They seek the live player only when it is on this track, but the
          // cache level is always updated, so the next play starts there.
          if ((paramAnonymousBoolean) && (audioService != null)) {
            boolean bool = false;
            if (playlist != null) {
              bool = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            if ((bool) && (audioService.currentTrackIndex == trackIndex)) {
              audioService.seekTo(paramAnonymousInt);
            }
              setCurrentTimeText(TimeFormatter.formatTime(paramAnonymousInt));
            if (audioCacheService != null) {
              audioCacheService.setLevel(getCurrentFileUrl(), paramAnonymousInt);
            }
          }
        }

        public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
        }

        public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
        }
      });
      // The pause control shows only when the service is playing this exact track.
      boolean audioShowControls = this.audioService.isPlaying();
      audioShowControls = (audioShowControls) && (audioPlayingMedia);
      setPlayControlsVisible(audioShowControls);
    }
  }

  private void stopBlink() {
    if (this.blinkTimer != null) {
      this.blinkTimer.stop();
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setVisibility(0);
    }
  }

  private void startBlink() {
    if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
      this.blinkTimer.start();
      this.currentTimeView.setVisibility(0);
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

  protected boolean isParentReachable()
  {
      return navigationHelper.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public void onBackPressed()
  {
    // finish() before the base handler makes Back always close this screen.
    finish();
    super.onBackPressed();
  }

  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    // Context ids: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17
    // stop, 18 rewind, 19 delete; they match onCreateContextMenu.
    switch (paramMenuItem.getItemId()) {
      default:
          return super.onContextItemSelected(paramMenuItem);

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
              Intent localIntent1 = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
              startService(localIntent1);
          }
          return true;

      case 18:
              if (isPlaylistActive())
          {
            // isPlaylistActive guarantees audioService is not null here.
            this.audioService.seekTo(0);
            if ((this.audioCacheService != null) && (this.playlist != null))
            {
              AudioItem localAudioItem = this.playlist.getCurrentItem();
              if (localAudioItem != null) {
                this.audioCacheService.setLevel(localAudioItem.uri, 0);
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
          AudioItem localAudioItem = this.playlist.getItem(this.trackIndex);
          if (localAudioItem != null)
          {
            // A fresh request code per call keeps each autoplay PendingIntent distinct, so they do
            // not replace one another.
            int i = IdGenerator.nextId();
            PendingIntent localPendingIntent = Podcast38380.buildPlayPendingIntent(this, this.playlist, this.trackIndex, localAudioItem.title, i);
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(getCurrentFileUrl(), false, true, localPendingIntent);
              break;
            }
            // Without a bound cache service, the same request goes out as an intent so that it
            // still runs.
            Intent localIntent2 = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent2.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
            localIntent2.putExtra("com.callara.extra.AUTOPLAY", true);
            localIntent2.putExtra("com.callara.extra.AUTOPLAY_INTENT", localPendingIntent);
            startService(localIntent2);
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
          Intent localIntent3 = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent3.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
          localIntent3.putExtra("com.callara.extra.AUTOPLAY", false);
          startService(localIntent3);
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
            Intent localIntent4 = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent4.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
          startService(localIntent4);
        }
          return true;
    }
    // Only the play and stream cases and case 11 reach here, by break.
    getActivityTitleForAnalytics();
    return true;
  }

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);


    setToolbarTitle(R.string.Podcast38380_activity_title);

    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.episode_controls);
      // -1 keeps the ViewStub's id on the inflated layout.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this.playClickListener);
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
    // The id is looked up only once, and -1 means it has not been looked up yet.
    if (this.fallbackTitleId == -1) {
      this.fallbackTitleId = ResourceLookup.getId(this, "com.callara.Podcast38380");
    }
    if (paramBundle != null)
    {
      // getInt returns 0 when the key is missing.
      this.trackIndex = paramBundle.getInt("Track");
      if ((this.playlist != null) && (this.trackIndex != -1))
      {
          loadTrack(this.trackIndex);
      }
    }
    if ((this.playlist != null) && (this.trackIndex == -1))
    {
      Intent localIntent = getIntent();
      if (localIntent != null)
      {
        int i = localIntent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast38380_PlaylistManager.getCurrentPlaylist();
          loadTrack(i);
      }
    }
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys control playback volume.
    setVolumeControlStream(3);
    applyTint(-1);
  }

  public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo)
  {
      super.onCreateContextMenu(paramContextMenu, paramView, paramContextMenuInfo);
    if (paramContextMenu == null) {
      return;
    }
    paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      AudioItem localAudioItem = this.playlist.getItem(this.trackIndex);
      if ((localAudioItem != null) && (localAudioItem.isRemote()) && (this.audioCacheService.isDownloaded(getCurrentFileUrl()) == false))
      {
        if ((downloadsEnabled) && (canDownload(getCurrentFileUrl())))
        {
            addMenuItem(paramContextMenu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(paramContextMenu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileUrl())) {
            addMenuItem(paramContextMenu, 13, R.string.audio_context_menu_cancel_download);
        }
        CacheState localCacheState = getCacheStatus(getCurrentFileUrl());
        boolean bool = (localCacheState != CacheState.STREAMING) && (localCacheState != CacheState.DOWNLOADING) && (localCacheState != CacheState.DOWNLOADED) && (localCacheState != CacheState.PLAYING) && (localCacheState != CacheState.PAUSED);
        if (bool) {
            addMenuItem(paramContextMenu, 14, R.string.audio_context_menu_stream);
        }
        if ((isCurrentTrackPlaying()) && (this.audioService.isPlaying())) {
            addMenuItem(paramContextMenu, 16, R.string.audio_context_menu_pause);
        }
        if ((isCurrentTrackPlaying()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
            addMenuItem(paramContextMenu, 17, R.string.audio_context_menu_stop);
        }
      }
      else if (this.audioService == null)
      {
        // audioService is null in this branch, so the second operand is reached only if
        // isCurrentTrackPlaying returns true, which it cannot without a service.
        if ((isCurrentTrackPlaying() == false) || (this.audioService.isPlaying() == false)) {
            addMenuItem(paramContextMenu, 15, R.string.audio_context_menu_play);
        }
      }
      else
      {
        if ((isCurrentTrackPlaying() == false) || (this.audioService.isPlaying() == false)) {
          addMenuItem(paramContextMenu, 15, R.string.audio_context_menu_play);
        }
        if ((isCurrentTrackPlaying()) && (this.audioService.isPlaying())) {
            addMenuItem(paramContextMenu, 16, R.string.audio_context_menu_pause);
        }
        if ((isCurrentTrackPlaying()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
          addMenuItem(paramContextMenu, 17, R.string.audio_context_menu_stop);
        }
      }

      if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {

        addMenuItem(paramContextMenu, 18, R.string.audio_context_menu_rewind);
      }
      // audioCacheService is known to be non-null inside this block.
      if (this.audioCacheService.isDownloaded(getCurrentFileUrl()))
        addMenuItem(paramContextMenu, 19, R.string.audio_context_menu_delete);
    }
  }

  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.podcast_episode_options_menu, paramMenu);
    this.gotoTrackItem = paramMenu.findItem(R.id.goto_current_track);
    this.downloadItem = paramMenu.findItem(R.id.download);
    this.cancelDownloadItem = paramMenu.findItem(R.id.cancel_download);
    this.deleteItem = paramMenu.findItem(R.id.delete);
    Object localObject;
    if (this.showShareAction)
    {
        localObject = paramMenu.findItem(R.id.share);
      if (localObject != null)
      {
          ((MenuItem)localObject).setShowAsAction(2);
        if (localObject != null)
        {
            ((MenuItem)localObject).setShowAsAction(2);
            ((MenuItem)localObject).setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
      return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
  }

  public void onDelayedAdLoad()
  {
      super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  public void onDestroy()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.stop();
    }
    super.onDestroy();
  }

  public void onNewIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      setIntent(paramIntent);
      // The playlist is refreshed before loading, so the new index refers to the current playlist.
      Playlist localPlaylist = Podcast38380_PlaylistManager.getCurrentPlaylist();
      if (localPlaylist != null) {
          this.playlist = localPlaylist;
      }
      int i = paramIntent.getIntExtra("TRACK_INDEX", -1);
      // -1 means no index was passed; the current track is kept.
      if (i != -1)
          loadTrack(i);
    }
  }

  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    Intent localObject;
    switch (paramMenuItem.getItemId())
    {
      default:
          return super.onOptionsItemSelected(paramMenuItem);

        case R.id.preferences:
            localObject = new Intent(this, PodcastPreferences.class);
            startActivity(localObject);
            return true;


          case R.id.stop:
            if (isPlaylistActive()) {
                startService(new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            }
            return true;

        case R.id.rewind:
            if (isPlaylistActive())
            {
                this.audioService.seekTo(0);

              if ((this.audioCacheService != null) && (this.playlist != null))
              {
                AudioItem localAudioItem = this.playlist.getCurrentItem();
                if (localAudioItem != null) {
                  this.audioCacheService.setLevel(localAudioItem.uri, 0);
                }
              }
              if ((getSeekBar() != null) && (isCurrentTrackPlaying()))
              {
                this.seekBar.setProgress(0);
                setCurrentTimeText("0:00");
              }
            }
            return true;

        case R.id.goto_current_track:
          if (playlist != null) {
            int i = playlist.getCurrentIndex();
            if (i != -1) {
              loadTrack(i);
            } else {
              Toast.makeText(this, R.string.no_current_track, 1).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          return true;


        case R.id.download:
            if (audioCacheService != null)
            {
                audioCacheService.download(getCurrentFileUrl(), false);
            }
            else
            {
                Intent localIntent2 = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                localIntent2.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
                localIntent2.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(localIntent2);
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
            Intent localIntent1 = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent1.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
          startService(localIntent1);
        }
        return true;

  case R.id.share:
  {
    String str = "";
    String str1 = getTitle().toString();
    if (playlist != null)
    {
        AudioItem localAudioItem = playlist.getItem(trackIndex);
        if (localAudioItem != null)
      {
            String str2 = localAudioItem.title, str3 = localAudioItem.artist, str4 = localAudioItem.album;
            String title = str2;
            boolean j;
        boolean k;
        boolean l;
        if ((str3 != null) && (str3.length() > 0))
          j = true;
        else {
            j = false;
        }
        if ((str4 != null) && (str4.length() > 0))
          k = true;
        else {
          k = false;
        }
        String str5 = localAudioItem.date;
          Date date;
        if ((str5 != null) && (str5.length() > 0))
          l = true;
        else {
            l = false;
        }
        // builds "title (artist, series, date)" from whichever parts are present
        if ((j) || (k) || (l))
        {
          title = title + " (";
          if (j)
          {
            title = title + str3;
            if (k) {
                title = title + ", " + str4;
            }
            if (l)
            {
                date = DateParser.parse(str5);
              if (date != null)
              {
                  title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
          }
          else if (k)
          {
              title = title + str4;
            if (l)
            {
                date = DateParser.parse(str5);
              if (date != null)
              {
                  title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
          }
          else if (l)
          {
              date = DateParser.parse(str5);
              if (date != null)
              {
                  // With only a date, no comma is added after the opening parenthesis.
                  title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
          }
          title = title + ")";
        }
        str = title + " ";

        str = str + localAudioItem.uri;

      }
      // With no playlist, the share text falls back to the activity title.
      str1 = str;
    }
    Intent localIntent3 = new Intent("android.intent.action.SEND");
    localIntent3.setType("text/plain");
    localIntent3.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] { str1 }));
    localObject = localIntent3;
    break;
  }
      }

      // Only the share case breaks out of the switch; localObject is the SEND intent.
      startActivity(localObject);

      return true;
  }

  public void onPause()
  {
    super.onPause();
  }

  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {

    boolean bool;
    if (gotoTrackItem != null) {
      if ((this.playlist != null) && (this.audioService != null)) {
        bool = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int i = this.playlist.getCurrentIndex();
        // Go to current track shows only when the service plays this playlist at a different valid
        // index.
        gotoTrackItem.setVisible((bool) && (i != -1) && (i != this.trackIndex));
      } else {
        gotoTrackItem.setVisible(false);
      }
    }
    // When downloads are disabled the options menu hides every download action, overriding
    // updateMenuItems.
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
      String str = getCurrentFileUrl();
      AudioItem localAudioItem = this.playlist.getItem(this.trackIndex);
      if ((localAudioItem != null) && (localAudioItem.isRemote()) && (this.audioCacheService.isDownloaded(str) == false)) {
        bool = true;
      } else {
        bool = false;
      }
      if (this.downloadItem != null) {
        this.downloadItem.setVisible((bool) && (canDownload(str)));
      }
      if (this.cancelDownloadItem != null) {
        this.cancelDownloadItem.setVisible((bool) && (isQueuedOrDownloading(str)));
      }
      if (this.deleteItem != null) {
        this.deleteItem.setVisible((localAudioItem != null) && (localAudioItem.isRemote()) && (this.audioCacheService.isDownloaded(getCurrentFileUrl())));
      }
    }
      return super.onPrepareOptionsMenu(paramMenu);
  }

  protected void onRestoreInstanceState(Bundle paramBundle)
  {
      super.onRestoreInstanceState(paramBundle);
  }

  public void onResume()
  {
      super.onResume();
  }

  public void onSaveInstanceState(Bundle paramBundle)
  {
      super.onSaveInstanceState(paramBundle);
      // Restored in onCreate under the same "Track" key.
      paramBundle.putInt("Track", this.trackIndex);
  }

  public void onStart()
  {
    super.onStart();
    int i;
    // Loading waits for onStart, because onCreate only loads when a playlist was already set.
    if (this.playlist == null) {
      this.playlist = Podcast38380_PlaylistManager.getCurrentPlaylist();
    }
    if (this.playlist != null)
    {
      if (this.trackIndex != -1) {
        i = this.trackIndex;
          loadTrack(i);
      }
      else
      {
          Intent localIntent1 = getIntent();
        if (localIntent1 != null)
        {
          i = localIntent1.getIntExtra("TRACK_INDEX", -1);
          if (i != -1)
              loadTrack(i);
        }
      }
    }
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The binding flags keep a start from binding twice while a connection is still pending.
    if ((this.serviceBound == false) && (this.audioServiceBinding == false))
    {
        this.audioServiceBinding = true;
        Intent localIntent2 = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
      localIntent2.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        bindService(localIntent2, this.audioServiceConnection, 1);
    }
    if ((this.cacheBound == false) && (this.cacheBinding == false))
    {
      this.cacheBinding = true;
      Intent localIntent3 = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(localIntent3);
      // 65 is BIND_AUTO_CREATE | BIND_ABOVE_CLIENT.
      bindService(localIntent3, this.cacheServiceConnection, 65);
    }
    else if ((this.cacheBound) && (this.audioCacheService != null))
    {
        this.audioCacheService.setCurrentFile("audio_cache.dat");
        this.audioCacheService.preloadFile("Podcast38380_cache.dat");
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
        localIntentFilter1.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.callara.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.callara.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.callara.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
          this.broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
      }
    }
    if (this.fileDownloaderReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
        localIntentFilter2.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
      localIntentFilter2.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
      localIntentFilter2.addAction("com.callara.FileDownloader.broadcast.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null) {
          this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, localIntentFilter2);
      }
    }
    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
        localIntentFilter3.addAction("com.callara.AudioCache.broadcast.LOADED");
        localIntentFilter3.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
        localIntentFilter3.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter3.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
      localIntentFilter3.addAction("com.callara.AudioCache.broadcast.DELETED");
      localIntentFilter3.addAction("com.callara.AudioCache.broadcast.CANCELLED");
      localIntentFilter3.addAction("com.callara.AudioCache.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, localIntentFilter3);
      }
    }
      updateSeekBar();
  }

  public void onStop()
  {
    super.onStop();
    // The cache is saved before unbinding, while the service reference is still valid.
    AudioCacheService.saveCache(this, this.audioCacheService);
    if (this.serviceBound || this.audioServiceBinding)
    {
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
    // Cached views are dropped so that a later updateSeekBar finds them again.
    this.statusView = null;
    this.seekBar = null;
  }

    protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no swatch colour; the backgrounds keep their colour, but the tint still applies.
    if (paramInt1 != -1)
    {
        this.swatchColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
          localLinearLayout.setBackgroundColor(this.swatchColor);
      }
      localLinearLayout = (LinearLayout)findViewById(R.id.episode_header);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.swatchColor);
      }
    }
    applyTint(paramInt2);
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

    public final void onClick(View paramView) {
      pauseTrack();
    }
  }

  final class PlayClickListener
    implements View.OnClickListener
  {
    private PlayClickListener()
    {
  }

    public final void onClick(View paramView) {
      startPlayback(playerType);
      getActivityTitleForAnalytics();
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(final Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      // No LOADED or DOWNLOADING action is in the registered filter, so these branches run only if
      // other broadcasts reach this receiver.
      if ("com.callara.AudioCache.broadcast.LOADED".equals(str1))
      {
        String str9 = paramIntent.getStringExtra("com.callara.extra.FILENAME");
        if (str9 != null)
        {
          if ((str9.equals("audio_cache.dat") == false) && (str9.equals("Podcast38380_cache.dat") == false))
            return;
            updateMenuItems();
        }
      }
      else
      {
        int j;
        String str7;
        if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(str1))
        {
          String str6 = paramIntent.getStringExtra("com.callara.extra.FROM_URI");
          if ((str6 != null) && (str6.length() > 0) && (str6.equals(getCurrentFileUrl()))) {
              updateMenuItems();
          }
        }
        else
        {
          String str2;
          if ((!"com.callara.AudioCache.broadcast.DOWNLOADED".equals(str1)) && (!"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(str1)))
          {
            if ("com.callara.AudioCache.broadcast.DELETED".equals(str1))
            {
              String str3 = paramIntent.getStringExtra("com.callara.extra.FROM_URI");
              if ((str3 != null) && (str3.length() > 0) && (str3.equals(getCurrentFileUrl())))
              {
                  setStatusMessage(paramContext.getString(R.string.status_deleted));
                if (uiHandler != null)
                {
                  // The deleted message stays for 4.5 s, then the status returns to the playback
                  // or cache state.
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
                Toast.makeText(Podcast38380_Episode.this, paramContext.getString(R.string.downloaded_file_deleted), 1).show();
              }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(str1))
            {
              String str8 = paramIntent.getStringExtra("com.callara.extra.FROM_URI");
              if ((str8 != null) && (str8.length() > 0) && (str8.equals(getCurrentFileUrl())))
              {
                  showStatus(CacheState.CANCELLED);
                  updateMenuItems();
              }
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(str1))
            {
              str2 = paramIntent.getStringExtra("com.callara.extra.FROM_URI");
              if ((str2 != null) && (str2.length() > 0) && (str2.equals(getCurrentFileUrl())))
              {
                String str14 = paramIntent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if ((str14 != null) && (str14.length() > 0)) {
                    setStatusMessage(paramContext.getString(R.string.error_message, new Object[] { str14 }));
                }
                else {
                    showStatus(CacheState.ERROR);
                }
          updateMenuItems();
              }
            }
            else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(str1))
            {
              String str13 = paramIntent.getStringExtra("com.callara.extra.FILE");
              if ((str13 != null) && (str13.length() > 0) && (str13.equals(getCurrentFileUrl())))
              {
                String str12 = paramIntent.getStringExtra("com.callara.extra.STATUS");
                  if (str12 == null) {
                      return;
                  }
                // valueOf throws IllegalArgumentException if the STATUS string names no CacheState
                // constant; only a null status is guarded above.
                CacheState localCacheState = CacheState.valueOf(str12);
                showStatus(localCacheState);
                  updateMenuItems();
              }
            }
          }
          else {
              str7 = paramIntent.getStringExtra("com.callara.extra.FROM_URI");
                  if ((str7 != null) && (str7.length() > 0) && (str7.equals(getCurrentFileUrl()))) {
                      hideDownloadProgress();
                      updateMenuItems();
                      showStatus(CacheState.DOWNLOADED);
                      if ((audioCacheService != null) && (playlist != null)) {
                             if (isCurrentTrackPlaying()) {
                                 j = audioService.getCurrentPosition();
                             }
                             else {
                                 j = -1;
                             }
                             // The download keeps the player's current position as its level when
                             // the service is on this track.
                             if (j != -1) {
                                 audioCacheService.setLevelWithStatus(str7, j, CacheState.DOWNLOADED);
                             }
                             else {
                                 audioCacheService.setStatus(str7, CacheState.DOWNLOADED);
                             }
                      }
                  }

          }
        }
      }
    }

  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String stateName = paramIntent.getAction();
      Object localObject1;
      if ("com.callara.broadcast.STATE_CHANGED".equals(stateName)) {
        localObject1 = paramIntent.getStringExtra("com.callara.extra.STATE");
        int serviceType = paramIntent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
        AudioItem localObject3 = (AudioItem)paramIntent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
        // Reacts only when the broadcast is for the local player type (2), and only when this
        // screen shows the playlist's current track and the broadcast item matches it; any other
        // state change resets this screen to stopped-looking controls.
        if ((serviceType == 2) && (playlist != null) && (localObject3 != null) && (playlist.getCurrentIndex() == trackIndex) && (localObject3.isSameAs(playlist.getCurrentItem()))) {
          // valueOf throws IllegalArgumentException on an unknown name and NullPointerException if
          // the STATE extra is missing.
          AudioService.PlaybackState localPlaybackState = AudioService.PlaybackState.valueOf((String)localObject1);
          Podcast38380_Episode.this.setPlayControlsVisible(localPlaybackState == AudioService.PlaybackState.Playing);
          if (localPlaybackState == AudioService.PlaybackState.Playing) {
            Podcast38380_Episode.this.updateSeekBar();
            Podcast38380_Episode.this.startBlink();
            showStatus(Podcast38380_Episode.this.getStatusOrDefault(getCurrentFileUrl(), CacheState.PLAYING));
          } else if (localPlaybackState == AudioService.PlaybackState.Paused) {
            Podcast38380_Episode.this.stopBlink();
            showStatus(CacheState.PAUSED);
          } else if (localPlaybackState == AudioService.PlaybackState.Stopped) {
            Podcast38380_Episode.this.resetSeekBar();
            Podcast38380_Episode.this.startBlink();
            showStatus(Podcast38380_Episode.this.getStatusOrDefault(getCurrentFileUrl(), CacheState.STOPPED));
          } else if (localPlaybackState == AudioService.PlaybackState.Preparing) {
            Podcast38380_Episode.this.startBlink();
            if (playlist != null) {
              AudioItem localAudioItem = playlist.getItem(trackIndex);
              if ((localAudioItem != null) && (localAudioItem.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isDownloaded(localAudioItem.uri)))) {
                Podcast38380_Episode.this.setStatusMessage(getString(R.string.buffering));
              }
            }
          }
          if (AudioService.PlaybackState.valueOf((String)localObject1) == AudioService.PlaybackState.Playing)
            Podcast38380_Episode.this.updateGotoTrackItem();
        } else {
          Podcast38380_Episode.this.resetSeekBar();
          Podcast38380_Episode.this.setPlayControlsVisible(false);
          Podcast38380_Episode.this.startBlink();
        }
      } else {
        if ("com.callara.broadcast.POSITION_CHANGED".equals(stateName)) {
          localObject1 = paramIntent.getStringExtra("com.callara.extra.FILE");
          if (Podcast38380_Episode.this.isCurrentFile((String)localObject1)) {
            int currentPosition = paramIntent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
            if (Podcast38380_Episode.this.getSeekBar() != null) {
              Podcast38380_Episode.this.seekBar.setProgress(currentPosition);
                Podcast38380_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
            }
            if (Podcast38380_Episode.this.audioCacheService != null) {
                Podcast38380_Episode.this.audioCacheService.setLevel((String)localObject1, currentPosition);
            }
          }
          return;
        }if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(stateName)) {
          return;
        }
          if ("com.callara.broadcast.TRACK_CHANGED".equals(stateName)) {
              int newIndex = paramIntent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
              // Reloads only on a real change; -1 from a missing extra makes loadTrack find no
              // item and do nothing.
              if (newIndex != trackIndex && Podcast38380_Episode.this.isPlaylistActive()) {
                  Podcast38380_Episode.this.loadTrack(newIndex);
              }
              return;
          }
          if (("com.callara.broadcast.ERROR".equals(stateName)) && (audioService != null)) {
              showStatus(CacheState.ERROR);
          }

        }
    }

  }

  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      String str2;
      if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(str1))
      {
        str2 = paramIntent.getStringExtra("com.callara.extra.FROM_URI");
        if ((str2 != null) && (str2.length() > 0) && (str2.equals(getCurrentFileUrl())))
        {
          long l1 = paramIntent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
          long l2 = paramIntent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
          // With an unknown total (0 or less), only the bytes downloaded so far are shown and the
          // bar is left as it is.
          if (l2 > 0L)
          {
            String str4 = TimeFormatter.formatProgress(paramContext, l1, l2, paramContext.getString(R.string.downloading_x_of_y_bytesize));
              setStatusMessage(str4);
            // Byte counts are scaled down to int so that the progress bar can take them.
            int i = TimeFormatter.toProgressValue(l1);
            int j = TimeFormatter.toProgressValue(l2);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
                downloadProgress.setMax(j);
                downloadProgress.setProgress(i);
                // The bar hides once progress reaches the total.
                downloadProgress.setVisibility(i < j ? 0 : 8);
            }
          }
          else
          {
            String str3 = TimeFormatter.formatBytes(paramContext, l1, paramContext.getString(R.string.downloading_x_bytesize));
              setStatusMessage(str3);
          }
            updateMenuItems();
        }
        return;
      }
      if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(str1))
      {
        str2 = paramIntent.getStringExtra("com.callara.extra.FROM_URI");
        if ((str2 != null) && (str2.length() > 0) && (str2.equals(getCurrentFileUrl())))
        {
            showStatus(CacheState.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
        }
      }
      else if ("com.callara.FileDownloader.broadcast.ERROR".equals(str1))
      {
        str2 = paramIntent.getStringExtra("com.callara.extra.FROM_URI");
        if ((str2 != null) && (str2.length() > 0) && (str2.equals(getCurrentFileUrl())))
        {
          String str5 = paramIntent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
          if ((str5 != null) && (str5.length() > 0)) {
              setStatusMessage(paramContext.getString(R.string.error_message, new Object[] { str5 }));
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
