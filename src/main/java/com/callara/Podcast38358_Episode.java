/*
 * Shows one podcast episode from the current playlist and controls its playback, download and
 * saved position through two bound services: an audio player and an audio cache. onStart fetches
 * the playlist, loads the track into the header, time and status views, binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds the services and
 * unregisters the receivers, so the service fields and receivers are set only between these two
 * calls. Taps and the two menus act through playItem, pausePlayback and direct cache-service
 * calls, or through service intents while the cache service is not bound. Broadcasts then update
 * the seek bar, play/pause buttons, blinking time text, status text and menus, but only for the
 * file of the track on screen.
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

public class Podcast38358_Episode extends AndromoActivity
{
  /**
   * Static, so every instance of this screen shares one value. While it is false,
   * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu leaves
   * out the two download entries (11 and 12).
   */
  private static boolean downloadsEnabled = false;

  // navigation helper
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  // category
  int categoryId = -1;

  // toolbar colors
  private int toolbarColor;
  /**
   * Default text color for the tinted buttons and labels. applyToolbarColor replaces it with the
   * toolbar theme's text color or with the dark swatch color.
   */
  private int textColor = 0xDFFFFFFF;

  // audio service
  private boolean audioServiceConnected;
  /**
   * Set before bindService is called and reset only in onStop. onStart checks it together with
   * audioServiceConnected, so a second start while the connection callback is still pending does
   * not bind twice.
   */
  private boolean audioBindRequested;
  /**
   * Set only by audioConnection once the binding arrives, and cleared on disconnect or in onStop.
   * Menus and receivers can run before that, so callers check it for null, either directly or
   * through isPlaylistLoaded or isPlayingCurrentTrack.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * onStop decides from this flag alone whether to unbind the cache connection. The request flag
   * below only keeps onStart from binding a second time.
   */
  private boolean cacheServiceConnected;
  private boolean cacheBindRequested;

  // audio cache service
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;

  // broadcast manager for service notifications
  private LocalBroadcastManager broadcastManager;

  // file downloading
  private FileDownloaderReceiver fileDownloaderReceiver;

  // UI elements
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView statusText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  /**
   * Holds the visibility to apply on the next blink tick, not the current one.
   */
  private boolean blinkVisible;

  // play and pause click listeners
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  // options menu
  private MenuItem downloadItem;
  /**
   * These items and the others beside them are captured in onCreateOptionsMenu. They stay null
   * until the menu exists, so updateMenuItems and updateGotoItem do nothing before then.
   */
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private MenuItem goToCurrentTrackItem;

  // playlist
  private Playlist playlist;

  // current track index
  private int trackIndex = -1;

  // options
  private boolean showShareItem = true;

  // play audio option
  private PlayerType playMode = PlayerType.STREAM;

  // handler for delayed status updates
  private final Handler handler = new Handler();

  // toggles the current time text while paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    // Runs on each BlinkTimer tick while playback is paused. The null check covers ticks that come
    // before the time text has been looked up.
    @Override
    public void run()
    {
      if (currentTimeText != null)
      {
        if (blinkVisible)
          currentTimeText.setVisibility(View.VISIBLE);
        else
          currentTimeText.setVisibility(View.INVISIBLE);

        // The flag is flipped after the visibility is applied, so consecutive ticks alternate
        // between visible and invisible.
        blinkVisible = !blinkVisible;
      }
    }
  });

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // get an instance of the broadcaster manager
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    // set the activity name for the toolbar
    this.setToolbarTitle(R.string.Podcast38358_activity_title);

    // inflate the control layout stub
    ViewStub buttonsVS = (ViewStub) this.findViewById(R.id.music_controls);

    if (buttonsVS != null)
    {
      // set the resource and inflate the layout
      buttonsVS.setLayoutResource(R.layout.episode_controls);
      // NO_ID keeps the inflated root's own layout id instead of giving it the stub's id.
      buttonsVS.setInflatedId(View.NO_ID);

      // inflate the layout
      View inflatedView = buttonsVS.inflate();

      // When inflation gives no view, the stub is set to GONE so it takes no space. Later lookups
      // of the controls then return null and are skipped.
      if (inflatedView == null)
      {
        // hide the view stub
        buttonsVS.setVisibility(View.GONE);
      }
    }

    // play button
    if (this.playButton == null)
      this.playButton = (ImageButton)this.findViewById(R.id.play);

    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this.playClickListener);
      // Long-pressing the play button, the pause button or the button area opens the menu built in
      // onCreateContextMenu.
      this.registerForContextMenu(this.playButton);
    }

    // pause button
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);

    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this.pauseClickListener);
      this.registerForContextMenu(this.pauseButton);
    }

    // buttons
    if (this.buttonsView == null)
      this.buttonsView = this.findViewById(R.id.buttons);

    if (this.buttonsView != null)
    {
      this.registerForContextMenu(this.buttonsView);
    }

    // get the category name id
    if (categoryId == -1)
      this.categoryId = ResourceLookup.getId(this, "com.callara.Podcast38358");

    // load previous state
    if (savedInstanceState != null)
    {
      // load last selected track
      this.trackIndex = savedInstanceState.getInt("Track");

      // load the last track
      if (this.playlist != null && this.trackIndex != -1)
      {
        // The index saved under "Track" is also loaded by onStart. onStart first fetches the
        // playlist when this field is still empty.
        this.loadTrack(this.trackIndex);
      }
    }

    if (this.playlist != null && this.trackIndex == -1)
    {
      // get intent
      Intent intent = this.getIntent();

      if (intent != null)
      {
        // get track number
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

        // get current playlist
        this.playlist = Podcast38358_PlaylistManager.getCurrentPlaylist();

        // load the indicated track
        this.loadTrack(trackIndex);
      }
    }

    // load the BannerView
    AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

    // set volume controls to audio stream
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // update toolbar
    this.applyToolbarColor(-1);
  }

  @Override
  public void onDestroy()
  {
    // The blink timer would otherwise keep running and hold this screen.
    if (this.blinkHelper != null)
      this.blinkHelper.stop();
    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // onCreate reads this "Track" key back. A value of -1 means that no track had been loaded.
    super.onSaveInstanceState(outState);

    // save instance data
    outState.putInt("Track", this.trackIndex);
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

  @Override
  public void onNewIntent(Intent intent)
  {
    // check intent
    if (intent != null)
    {
      // update intent
      this.setIntent(intent);

      // see if a new playlist has been selected
      Playlist currentPlaylist = Podcast38358_PlaylistManager.getCurrentPlaylist();

      // A playlist from the manager replaces the current one. If the manager has none, the
      // previous playlist stays.
      if (currentPlaylist != null)
      {
        this.playlist = currentPlaylist;
      }

      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

      // Without a TRACK_INDEX extra, the screen keeps the track it already shows and only the
      // stored intent changes.
      if (trackIndex != -1)
      {
        // load the indicated track
        this.loadTrack(trackIndex);
      }
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Called before the cache connection is released, while cacheService still refers to the bound
    // service.
    AudioCacheService.saveCache(this, this.cacheService);

    // stop listening to services
    if (this.audioServiceConnected || this.audioBindRequested)
    {
      // Also runs when a bind was only requested and never connected. Both flags are reset so the
      // next onStart binds again from the start.
      this.unbindService(this.audioConnection);

      this.audioServiceConnected = false;
      this.audioBindRequested = false;
      this.audioService = null;
    }

    if (this.cacheServiceConnected)
    {
      // This releases only this screen's binding. onStart also started the cache service, so
      // unbinding alone does not stop it.
      this.unbindService(this.cacheConnection);

      this.cacheServiceConnected = false;
      this.cacheBindRequested = false;
      this.cacheService = null;
    }

    // Receivers are unregistered and set to null, so the next onStart registers new ones and no
    // broadcast reaches this screen while it is stopped.
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if (this.fileDownloaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }

    if (this.audioCacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }

    // Dropping these view references makes the lazy getters look the views up again. With seekBar
    // null, the progressUpdater loop also ends at its next tick, because it needs the seek bar.
    this.statusText = null;
    this.seekBar = null;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // check playlist
    if (this.playlist == null)
    {
      // get the current playlist
      this.playlist = Podcast38358_PlaylistManager.getCurrentPlaylist();
    }

    if (this.playlist != null)
    {
      // A track index kept from before the stop, or restored from saved state, takes priority over
      // the intent. The intent's TRACK_INDEX is read only when no track is loaded yet.
      if (this.trackIndex != -1)
      {
        this.loadTrack(this.trackIndex);
      }
      else
      {
        // get intent
        Intent intent = this.getIntent();

        if (intent != null)
        {
          // get track number
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

          if (trackIndex != -1)
          {
            // load the indicated track
            this.loadTrack(trackIndex);
          }
        }
      }
    }

    // get current play mode
    this.playMode = PodcastPreferences.getDefaultPlayMode(this);

    // bind to the audio service
    if (!this.audioServiceConnected && !this.audioBindRequested)
    {
      this.audioBindRequested = true;
      // The START action carries player type 2. Every PLAY intent from this screen sends the same
      // value, and the state broadcasts are checked against it.
      Intent audioIntent = new Intent("com.callara.audio.action.START", null, this.getApplicationContext(), AudioService.class);
      audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
      this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    // bind to the cache service
    if (!this.cacheServiceConnected && !this.cacheBindRequested)
    {
      this.cacheBindRequested = true;
      Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it. BIND_IMPORTANT raises its priority while it is bound.
      startService(cacheIntent);
      this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (this.cacheServiceConnected && this.cacheService != null)
    {
      // If the connection is still live, onServiceConnected will not fire again, so the same two
      // cache files are set up here directly.
      this.cacheService.setCurrentFile("audio_cache.dat");
      this.cacheService.preloadFile("Podcast38358_cache.dat");
    }

    // register for service notifications
    if (this.audioReceiver == null)
    {
      // setup broadcast filter
      IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
      // The filter covers the five actions that AudioServiceReceiver checks.
      // NOW_PLAYING_TEXT_CHANGED is received there but changes nothing.
      filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.callara.broadcast.POSITION_CHANGED");
      filter.addAction("com.callara.broadcast.TRACK_CHANGED");
      filter.addAction("com.callara.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // create a new receiver
      this.audioReceiver = new AudioServiceReceiver();

      // register the receiver
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, filter);
    }

    // register for file downloader notifications
    if (this.fileDownloaderReceiver == null)
    {
      // setup broadcast filter
      IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
      // FileDownloaderReceiver acts on PROGRESS, CANCELLED and ERROR, and each only for the URI of
      // the track on screen.
      filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // create a new receiver
      this.fileDownloaderReceiver = new FileDownloaderReceiver();

      // register the receiver
      if (this.fileDownloaderReceiver != null)
        this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
    }

    // register for audio cache notifications
    if (this.audioCacheReceiver == null)
    {
      // setup broadcast filter
      IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
      // All eight cache actions have a branch in AudioCacheServiceReceiver. DOWNLOADED and
      // ALREADY_IN_CACHE share one branch.
      filter.addAction("com.callara.AudioCache.broadcast.LOADED");
      filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.callara.AudioCache.broadcast.DELETED");
      filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.callara.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // create a new receiver
      this.audioCacheReceiver = new AudioCacheServiceReceiver();

      // register the receiver
      if (this.audioCacheReceiver != null)
        this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
    }

    // set initial state
    this.updateSeekBar();
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    // we don't support custom window colors
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    // we use a toolbar
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    // we are a detail activity
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    // check to see if parent is reachable
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // include parent activities in application
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    // get type name for analytics
    return "Podcast Episode";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    // get activity name for analytics
    return this.getString(R.string.Podcast38358_activity_title);
  }

  @Override
  protected void setContentView()
  {
    // set content view
    this.setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected void onToolbarSwatchReady(int lightColor, int darkColor)
  {
    // A value of -1 means there is no light swatch color. The two backgrounds then keep their
    // layout colors, but the text color below is still applied.
    if (lightColor != -1)
    {
      this.toolbarColor = lightColor;

      // colorize the background
      LinearLayout audioControls = (LinearLayout)this.findViewById(R.id.music_controls);

      if (audioControls != null)
      {
        audioControls.setBackgroundColor(this.toolbarColor);
      }

      LinearLayout headerView = (LinearLayout)this.findViewById(R.id.episode_header);

      if (headerView != null)
      {
        headerView.setBackgroundColor(this.toolbarColor);
      }
    }

    // set the text color
    this.applyToolbarColor(darkColor);
  }

  /**
   * Resolves the text color and tints the play and pause icons and the five labels with it. With
   * -1, the custom toolbar theme's text color is used if the theme attribute resolves to a
   * non-zero id; otherwise the previous textColor, at first the field default, is kept. onCreate
   * calls this with -1 and onToolbarSwatchReady calls it with the dark color.
   */
  private void applyToolbarColor(int textColor)
  {
    // set the text color (-1 means use the toolbar theme)
    if (textColor == -1)
    {
      // get the toolbar theme id
      int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

      if (themeId != 0)
      {
        // use the text color of the custom toolbar theme
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else
      this.textColor = textColor;

    // update play button icon
    ImageView playImageView = (ImageView)this.findViewById(R.id.play);

    if (playImageView != null)
    {
      // SRC_IN keeps the icon's alpha shape and replaces its pixels with the text color, so the
      // icon reads against the toolbar-colored background.
      playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    // update pause button icon
    ImageView pauseImageView = (ImageView)this.findViewById(R.id.pause);

    if (pauseImageView != null)
    {
      pauseImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    // current time text
    TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);

    if (currentTimeText != null)
    {
      currentTimeText.setTextColor(this.textColor);
    }

    // status text
    TextView statusText = (TextView)this.findViewById(R.id.status_text);

    if (statusText != null)
    {
      statusText.setTextColor(this.textColor);
    }

    // total time text
    TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);

    if (totalTimeText != null)
    {
      totalTimeText.setTextColor(this.textColor);
    }

    // track text
    TextView trackText = (TextView)this.findViewById(R.id.track_text);

    if (trackText != null)
    {
      trackText.setTextColor(this.textColor);
    }

    // date text
    TextView dateText = (TextView)this.findViewById(R.id.date_text);

    if (dateText != null)
    {
      dateText.setTextColor(this.textColor);
    }
  }

  // delayed load banner ads
  @Override
  public void onDelayedAdLoad()
  {
    // call parent method
    super.onDelayedAdLoad();

    // load the BannerView ad
    AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // get the go to current track menu item
    goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

    // get the download/cancel/delete menu item
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // show or remove the share item
    if (this.showShareItem)
    {
      // make it available on screen
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      // With sharing switched off, the item is removed entirely, so the share case in
      // onOptionsItemSelected cannot be selected.
      menu.removeItem(R.id.share);
    }

    // draw the options menu
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // update the go to current track item
    if (goToCurrentTrackItem != null)
    {
      // The go-to item needs the bound service to hold this same playlist. Example: the screen
      // shows track 3 while the playlist's current index is 5, so the item is visible; on track 5
      // it is hidden, and with current index -1 it is hidden too.
      if (this.playlist != null && this.audioService != null)
      {
        boolean playlistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentTrackIndex = this.playlist.getCurrentIndex();

        goToCurrentTrackItem.setVisible(
          playlistLoaded
          && currentTrackIndex != -1
          && currentTrackIndex != this.trackIndex);
      }
      else
        goToCurrentTrackItem.setVisible(false);
    }

    // The download entries need all three conditions: downloads switched on, a bound cache service
    // and a playlist. Otherwise all three items are hidden, including delete for a stored file.
    if (downloadsEnabled && this.cacheService != null && this.playlist != null)
    {
      String currentFileName = this.getCurrentFileName();
      AudioItem currentItem = this.playlist.getItem(this.trackIndex);
      // Online here means a remote item with no stored copy. Example: a remote episode that is
      // already downloaded gives false, so download and cancel hide while delete shows.
      boolean onlineAudio = (currentItem != null && currentItem.isRemote() && !this.cacheService.isDownloaded(currentFileName));

      // update menu visibility
      if (this.downloadItem != null)
        this.downloadItem.setVisible(
          onlineAudio
          && this.canDownload(currentFileName));

      // Cancel is offered while the file is queued or downloading. updateMenuItems uses
      // DOWNLOADING alone when it sets this same item.
      if (this.cancelDownloadItem != null)
        this.cancelDownloadItem.setVisible(
          onlineAudio
          && this.isQueuedOrDownloading(currentFileName));

      if (this.deleteItem != null)
        this.deleteItem.setVisible(
          this.cacheService.isDownloaded(this.getCurrentFileName()));
    }
    else
    {
      if (this.downloadItem != null)
        this.downloadItem.setVisible(false);

      if (this.cancelDownloadItem != null)
        this.cancelDownloadItem.setVisible(false);

      if (this.deleteItem != null)
        this.deleteItem.setVisible(false);
    }

    // call parent method
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // process the option
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        if (this.playlist != null)
        {
          int currentTrackIndex = this.playlist.getCurrentIndex();

          // An index of -1 means the playlist has no current track, so the user gets a toast
          // instead of a track change.
          if (currentTrackIndex != -1)
          {
            // open the player
            this.loadTrack(currentTrackIndex);
            return true;
          }

          // notify user of error
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else
          // notify user of error
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        return true;

      case R.id.rewind:
        // Rewind acts only while the service holds this playlist. It restarts the service's
        // current track and zeroes the saved level of the playlist's current item, which need not
        // be the track shown.
        if (this.isPlaylistLoaded())
        {
          // set the audio service's stream position to 0
          this.audioService.seekTo(0);

          if (this.cacheService != null && this.playlist != null)
          {
            // get the current track
            AudioItem currentTrack = this.playlist.getCurrentItem();

            if (currentTrack != null)
              // set the cache level to 0
              this.cacheService.setLevel(currentTrack.uri, 0);
          }

          // The seek bar and time text are reset only when the shown track is the one the service
          // is on. Otherwise they keep showing the shown track's saved position.
          if (this.getSeekBar() != null && this.isPlayingCurrentTrack())
          {
            // set the SeekBar's current position to 0
            this.seekBar.setProgress(0);
            this.setCurrentTimeText("0:00");
          }
        }
        return true;

      case R.id.preferences:
        // show the preferences menu
        Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
        this.startActivity(preferencesIntent);
        return true;

      case R.id.download:
        // With the cache service bound, the download is requested directly. Without it, a DOWNLOAD
        // intent carries the track's URI and AUTOPLAY false, and startService also starts the
        // cache service.
        if (this.cacheService != null)
          this.cacheService.download(this.getCurrentFileName(), false);
        else
        {
          // download the file without playing it
          Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.callara.extra.FROM_URI", this.getCurrentFileName());
          intent.putExtra("com.callara.extra.AUTOPLAY", false);
          this.startService(intent);
        }
        return true;

      case R.id.cancel_download:
        // Cancelling needs the bound service; without it, nothing is sent.
        if (this.cacheService != null)
          this.cacheService.cancelDownload(this.getCurrentFileName());
        return true;

      case R.id.delete:
        if (this.cacheService != null)
          this.cacheService.deleteDownload(this.getCurrentFileName());
        else
        {
          Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.callara.extra.FROM_URI", this.getCurrentFileName());
          this.startService(intent);
        }
        return true;

      case R.id.stop:
        // STOP is sent as an intent to the audio service, and only while it holds this playlist.
        if (this.isPlaylistLoaded())
        {
          Intent intent = new Intent("com.callara.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
          this.startService(intent);
        }
        return true;

      case R.id.share:
        {
          // get parameters to include in share intent
          String shareText = "";
          // The activity title is the fallback text when there is no playlist.
          String title = this.getTitle().toString();
          AudioItem track;

          // append the current song
          if (this.playlist != null)
          {
            // get the current track
            track = this.playlist.getItem(this.trackIndex);

            if (track != null)
            {
              // get the current track's values
              String release_title = track.title;
              String artist = track.artist;
              // The album field fills the second slot of the share text, after the artist.
              String soloist = track.album;
              String date = track.date;

              // create share text
              boolean hasArtist = (artist != null && artist.length() > 0);
              boolean hasSoloist = (soloist != null && soloist.length() > 0);
              boolean hasDate = (date != null && date.length() > 0);

              // Example: title T, artist A, album B and a parseable date give "T (A, B,
              // <abbreviated date>) " followed by the track URI. With no artist, album or date,
              // the text is "T " and the URI. A date that DateParser cannot parse is left out, and
              // the other parts stay.
              if (hasArtist || hasSoloist || hasDate)
              {
                Date parsedDate;

                release_title += " (";

                if (hasArtist)
                {
                  release_title += artist;
                  if (hasSoloist)
                    release_title += ", " + soloist;

                  if (hasDate)
                  {
                    // parse the date
                    parsedDate = DateParser.parse(date);

                    // format the date
                    if (parsedDate != null)
                      release_title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                else if (hasSoloist)
                {
                  release_title += soloist;

                  if (hasDate)
                  {
                    // parse the date
                    parsedDate = DateParser.parse(date);

                    // format the date
                    if (parsedDate != null)
                      release_title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                else if (hasDate)
                {
                  // parse the date
                  parsedDate = DateParser.parse(date);

                  // format the date
                  if (parsedDate != null)
                    release_title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }

                release_title += ")";
              }

              release_title += " ";

              shareText = release_title + track.uri;
            }

            title = shareText;
          }

          // create share intent
          Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          // The message is the listening_to string formatted with the built text. text/plain and
          // EXTRA_TEXT let any app that handles ACTION_SEND receive it.
          shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));

          this.startActivity(shareIntent);
        }
        return true;

      default:
        // call parent method
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    // call base class
    super.onCreateContextMenu(menu, v, menuInfo);

    // verify menu
    if (menu == null)
      return;

    // set the menu header
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Items are added only when the cache service is bound and a playlist exists. Otherwise this
    // method adds nothing beyond the header.
    if (this.cacheService != null && this.playlist != null)
    {
      // get the current track
      AudioItem currentTrack = this.playlist.getItem(this.trackIndex);

      // check if it's an on-line file
      if (currentTrack != null && currentTrack.isRemote() && !this.cacheService.isDownloaded(this.getCurrentFileName()))
      {
        // use the settings menu
        if (downloadsEnabled && this.canDownload(this.getCurrentFileName()))
        {
          // add the download and play menu item
          addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);

          // add the download only menu item
          addContextItem(menu, 12, R.string.audio_context_menu_download);
        }
        // Cancel (13) appears for a queued or downloading file even while downloadsEnabled is off.
        if (this.isQueuedOrDownloading(this.getCurrentFileName()))
        {
          // add the cancel download menu item
          addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        // Stream (14) is offered unless the cache reports the file as streaming, downloading,
        // stored, playing or paused. A QUEUED file can still be streamed.
        if (this.canStream(this.getCurrentFileName()))
        {
          // add the stream menu item
          addContextItem(menu, 14, R.string.audio_context_menu_stream);
        }
        // Pause (16) needs the service to be playing this exact track. Stop (17) needs it to be on
        // this track and either playing or paused.
        if (this.isPlayingCurrentTrack() && this.audioService.isPlaying())
        {
          // add the pause menu item
          addContextItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused()))
        {
          // add the stop menu item
          addContextItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else
      {
        // This branch covers local, asset and stored tracks. Without a service,
        // isPlayingCurrentTrack is false, so this branch adds only play (15).
        if (this.audioService == null)
        {
          // add the play menu item
          if (!(this.isPlayingCurrentTrack() && this.audioService.isPlaying()))
            addContextItem(menu, 15, R.string.audio_context_menu_play);
        }
        else
        {
          // add the play menu item
          if (!(this.isPlayingCurrentTrack() && this.audioService.isPlaying()))
            addContextItem(menu, 15, R.string.audio_context_menu_play);

          if (this.isPlayingCurrentTrack() && this.audioService.isPlaying())
          {
            // add the pause menu item
            addContextItem(menu, 16, R.string.audio_context_menu_pause);
          }

          if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused()))
          {
            // add the stop menu item
            addContextItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      }

      // add the rewind menu item
      if (this.seekBar != null)
      {
        // Rewind (18) is offered only when the seek bar sits past 0.
        if (this.seekBar.getProgress() > 0)
          addContextItem(menu, 18, R.string.audio_context_menu_rewind);
      }

      // Delete (19) appears whenever the cache holds a stored copy, whichever branch ran above.
      if (this.cacheService.isDownloaded(this.getCurrentFileName()))
      {
        // add the delete stored copy menu item
        addContextItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Cases that end with break reach the analytics call below and return true. The other cases
    // return directly.
    Intent intent;

    // process the menu item
    switch (item.getItemId())
    {
      case 11:
        // download and play the file
        if (this.playlist == null)
          return true;

        // get the current track
        AudioItem track = this.playlist.getItem(this.trackIndex);

        if (track == null)
          return true;

        // create request code
        int requestCode = IdGenerator.nextId();

        // build a pending intent to play the file
        PendingIntent pendingIntent = Podcast38358.buildPendingPlayIntent(this, this.playlist, this.trackIndex, track.title, requestCode);

        // With the cache service bound, startDownload receives the file, two flags and the play
        // intent. Without it, the DOWNLOAD intent carries AUTOPLAY true and the PendingIntent as
        // AUTOPLAY_INTENT.
        if (cacheService != null)
          cacheService.startDownload(this.getCurrentFileName(), false, true, pendingIntent);
        else
        {
          // download the file with the specified auto play intent
          intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileName());
          intent.putExtra("com.callara.extra.AUTOPLAY", true);
          intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);

          this.startService(intent);
        }
        break;

      case 12:
        // download the file without playing it
        if (this.cacheService != null)
          this.cacheService.download(this.getCurrentFileName(), false);
        else
        {
          // download the file without playing it
          intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileName());
          intent.putExtra("com.callara.extra.AUTOPLAY", false);
          this.startService(intent);
        }
        return true;

      case 13:
        // cancel the pending download
        if (this.cacheService != null)
          this.cacheService.cancelDownload(this.getCurrentFileName());
        return true;

      // Stream (14) forces STREAM mode. Play (15) below uses the mode read from preferences in
      // onStart.
      case 14:
        // stream the audio file
        this.playItem(PlayerType.STREAM);
        break;

      case 15:
        // play the audio file using the preferred mode
        this.playItem(this.playMode);
        break;

      case 16:
        // pause playing
        if (this.isPlayingCurrentTrack())
          this.pausePlayback();
        // Pause acts only when the service is on the shown track; otherwise the entry is consumed
        // and nothing happens.
        return true;

      case 17:
        // stop playing
        if (this.isPlaylistLoaded())
        {
          intent = new Intent("com.callara.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
          this.startService(intent);
        }
        return true;

      case 18:
        // This works the same as the options-menu rewind: it seeks the service to 0, zeroes the
        // saved level of the playlist's current item, and resets the bar only when this track is
        // the one playing.
        if (this.isPlaylistLoaded())
        {
          // set the audio service's stream position to 0
          this.audioService.seekTo(0);

          if (this.cacheService != null && this.playlist != null)
          {
            // get the current track
            AudioItem currentTrack = this.playlist.getCurrentItem();

            if (currentTrack != null)
              // set the cache level to 0
              this.cacheService.setLevel(currentTrack.uri, 0);
          }

          if (this.getSeekBar() != null && this.isPlayingCurrentTrack())
          {
            // set the SeekBar's current position to 0
            this.seekBar.setProgress(0);
            this.setCurrentTimeText("0:00");
          }
        }
        return true;

      case 19:
        // delete the stored file
        if (this.cacheService != null)
          this.cacheService.deleteDownload(this.getCurrentFileName());
        else
        {
          intent = new Intent("com.callara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.callara.extra.FROM_URI", this.getCurrentFileName());
          this.startService(intent);
        }
        return true;

      default:
        // let super handle it
        return super.onContextItemSelected(item);
    }

    // capture this as a click
    this.getActivityTitleForAnalytics();

    // return to processing
    return true;
  }

  @Override
  public void onBackPressed()
  {
    this.finish();
    super.onBackPressed();
  }

  /**
   * Looks the seek bar up lazily and keeps it in the field. onStop clears the field, so the view
   * is found again after a restart. Callers that go on to use this.seekBar rely on this call
   * having set it.
   */
  private SeekBar getSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

    return this.seekBar;
  }

  // returns the cached state of the file, or the given state if there is none
  private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState)
  {
    // Example: if the cache reports DOWNLOADED, that state is returned. If the cache service is
    // unbound or reports NONE, the given default, such as PLAYING or STOPPED, is returned.
    CacheItem.CacheState state;

    if (this.cacheService != null)
      state = this.cacheService.getStatus(filename);
    else
      state = CacheItem.CacheState.NONE;

    if (state != CacheItem.CacheState.NONE)
      return state;

    return defaultState;
  }

  /**
   * Sends the command first, so the service handles PLAY even before any binding arrives. If no
   * connection exists yet, it binds with the same intent and leaves the seek bar update to
   * onServiceConnected. With a live connection, the seek bar is updated here instead.
   */
  private void startAudioService(Intent intent)
  {
    this.startService(intent);

    if (!this.audioServiceConnected)
    {
      this.audioBindRequested = true;
      this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      return;
    }

    this.updateSeekBar();
  }

  /**
   * Skips an id that is already in the menu, so an entry is never listed twice. Group and order
   * are 0 for every entry, so entries appear in the order they are added.
   */
  private static void addContextItem(ContextMenu menu, int itemId, int titleRes)
  {
    if (menu.findItem(itemId) == null)
      menu.add(0, itemId, 0, titleRes);
  }

  /**
   * STOPPED and READY clear the status text. Any other state shows the label it returns for this
   * context.
   */
  private void setStatusState(CacheItem.CacheState state)
  {
    if (this.statusText == null)
      this.statusText = (TextView)this.findViewById(R.id.status_text);

    if (this.statusText != null)
    {
      if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY)
        this.statusText.setText(state.getLabel(this));
      else
        this.statusText.setText("");
    }
  }

  /**
   * Starts the shown track in the given mode. With the audio service bound, it first hands over
   * this playlist and marks the service active. Local files, assets and live streams play
   * directly. Other remote items need the cache service, which chooses between the stored copy,
   * streaming, or a download that plays when done. Each PLAY intent carries the track index,
   * player type 2 and the seek bar position, and that position is also saved as the file's cached
   * level.
   */
  private void playItem(PlayerType mode)
  {
    // Nothing happens when there is no playlist or when isValidIndex rejects trackIndex.
    if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex))
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        this.audioService.setActive(true);
      }

      AudioItem item = this.playlist.getItem(this.trackIndex);

      if (item != null)
      {
        // Files, assets and live streams play directly. Remote non-live items go through the
        // cache service.
        if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream())
        {
          // Live streams took the other branch, so this test comes down to isRemote. An item that
          // is not local, not an asset, not live and not remote starts nothing.
          if (!item.isLiveStream() && item.isRemote())
          {
            if (this.cacheService != null)
            {
              if (this.cacheService.isDownloaded(item.uri))
              {
                // play the stored copy
                Intent intent = new Intent("com.callara.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.callara.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                int position = this.getSeekPosition();
                intent.putExtra("com.callara.extra.SEEK_TO", position);
                this.cacheService.setLevel(item.uri, position);
                // The status shows STREAMING when the service is already streaming this same file,
                // and PLAYING otherwise.
                this.setStatusState(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                this.startAudioService(intent);
                return;
              }

              if (mode == PlayerType.STREAM)
              {
                // stream the file
                Intent intent = new Intent("com.callara.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.callara.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                int position = this.getSeekPosition();
                intent.putExtra("com.callara.extra.SEEK_TO", position);
                this.cacheService.setLevel(item.uri, position);
                // This is the mirror of the stored-copy case: PLAYING when the service already
                // plays a cached copy of this file, and STREAMING otherwise.
                this.setStatusState(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                this.startAudioService(intent);
                return;
              }

              // The file is neither stored nor to be streamed, so it is downloaded with
              // play-when-done (second argument true) if the cache state allows. Example: a file
              // already QUEUED or DOWNLOADING fails canDownload, and nothing new is started.
              if (this.canDownload(item.uri))
              {
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                  // A download needs external storage. Without it, a toast explains why and
                  // nothing is queued.
                  if (StorageUtils.isExternalStorageAvailable())
                  {
                    // download the file and play it when done
                    this.cacheService.setLevel(item.uri, this.getSeekPosition());

                    // download reports false when it could not start, and the user is told by a
                    // toast.
                    if (!this.cacheService.download(url, true))
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();

                    return;
                  }

                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
                return;
              }
            }
            else
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          // play the local file directly
          Intent intent = new Intent("com.callara.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
          intent.putExtra("com.callara.extra.TRACK_INDEX", this.trackIndex);
          intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          int position = this.getSeekPosition();
          intent.putExtra("com.callara.extra.SEEK_TO", position);

          // The position is stored for local files too, so restoreSavedProgress shows it the next
          // time this track is loaded.
          if (this.cacheService != null)
            this.cacheService.setLevel(item.uri, position);

          this.setStatusState(CacheItem.CacheState.PLAYING);
          this.startAudioService(intent);
        }
      }
    }
  }

  /**
   * Shows exactly one of play and pause and points taps on the whole button area at the action of
   * the visible button. Example: while playing, pause is visible and a tap anywhere on the area
   * pauses.
   */
  private void setPlayPauseVisible(boolean playing)
  {
    if (this.playButton == null)
      this.playButton = (ImageButton)this.findViewById(R.id.play);

    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);

    if (this.buttonsView == null)
      this.buttonsView = this.findViewById(R.id.buttons);

    if (this.buttonsView != null)
      this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);

    if (this.playButton != null)
      this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

    if (this.pauseButton != null)
      this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
  }

  /**
   * Allowed in any cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Example:
   * STREAMING, PAUSED, CANCELLED or ERROR still allow a download. Returns false without a bound
   * cache service.
   */
  private boolean canDownload(String filename)
  {
    if (this.cacheService == null)
      return false;

    CacheItem.CacheState state = this.cacheService.getStatus(filename);

    return state != CacheItem.CacheState.QUEUED
      && state != CacheItem.CacheState.DOWNLOADING
      && state != CacheItem.CacheState.DOWNLOADED
      && state != CacheItem.CacheState.PLAYING;
  }

  /**
   * Blocks STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED, but allows QUEUED. Returns
   * false without a bound cache service.
   */
  private boolean canStream(String filename)
  {
    if (this.cacheService == null)
      return false;

    CacheItem.CacheState state = this.cacheService.getStatus(filename);

    return state != CacheItem.CacheState.STREAMING
      && state != CacheItem.CacheState.DOWNLOADING
      && state != CacheItem.CacheState.DOWNLOADED
      && state != CacheItem.CacheState.PLAYING
      && state != CacheItem.CacheState.PAUSED;
  }

  /**
   * Makes index the shown track and refreshes every view that depends on it: title, position,
   * relative date, description, cache status, duration and saved position, then the menus and play
   * state. An index with no playlist item leaves trackIndex and the views unchanged.
   */
  private void loadTrack(int index)
  {
    if (this.playlist != null)
    {
      AudioItem item = this.playlist.getItem(index);

      if (item != null)
      {
        this.trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";

        if (item.date != null && item.date.length() > 0)
        {
          Date parsedDate = DateParser.parse(item.date);
          Date now = new Date();

          // A parsed date shows as a span relative to now at minute resolution, with abbreviated
          // month and units. Text that DateParser cannot parse is shown as given.
          if (parsedDate != null)
            date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
          else
            date = item.date;
        }

        // title
        TextView titleView = (TextView)this.findViewById(R.id.title_text);

        if (titleView != null)
          titleView.setText(title);

        // track number
        TextView trackView = (TextView)this.findViewById(R.id.track_text);

        if (this.trackIndex != -1 && this.playlist != null)
        {
          // Example: trackIndex 0 in a 12-item playlist formats x_of_y with 1 and 12.
          String trackString = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());

          if (trackView != null)
          {
            trackView.setText(trackString);
            trackView.setVisibility(View.VISIBLE);
          }
        }
        else if (trackView != null)
          trackView.setVisibility(View.GONE);

        // date
        TextView dateView = (TextView)this.findViewById(R.id.date_text);

        if (date != null && date.length() > 0)
        {
          if (dateView != null)
          {
            dateView.setText(date);
            dateView.setVisibility(View.VISIBLE);
          }
        }
        else if (dateView != null)
          dateView.setVisibility(View.GONE);

        // description
        TextView descriptionView = (TextView)this.findViewById(R.id.description_text);

        // A null description shows the no_description text instead of an empty view.
        if (descriptionView != null)
          descriptionView.setText(description == null ? this.getString(R.string.no_description) : description);

        // artist (no artist name is set for this podcast)
        TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
        View artistLine = this.findViewById(R.id.artist_line);
        TextView artistView = (TextView)this.findViewById(R.id.artist_text);
        // artist is fixed to an empty string, so the else branch hides the heading, the line and
        // the text.
        String artist = "";

        if (artist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);

          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);

          if (artistView != null)
          {
            artistView.setText(artist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);

          if (artistLine != null)
            artistLine.setVisibility(View.GONE);

          if (artistView != null)
            artistView.setVisibility(View.GONE);
        }

        // cache status and saved position
        this.refreshCacheStatus(item.uri);

        // The progress bar stays only while this file is downloading, so a bar left over from
        // another file is cleared when the track changes.
        if (this.getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
          this.hideDownloadProgress();

        // duration in seconds
        if (item.duration > 0)
        {
          // Example: a duration of 95 gives a seek bar max of 95000, so the bar works in
          // milliseconds. A duration of 0 or less leaves both the max and the total time as they
          // were.
          this.setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

          if (this.getSeekBar() != null)
            this.seekBar.setMax(item.duration * 1000);
        }

        // The saved position is applied after the duration sets the seek bar max, so it is not
        // clamped to an older max.
        this.restoreSavedProgress(item.uri);

        // The menus and the play state are refreshed last, once trackIndex and the views point at
        // the new track.
        this.updateGotoItem();
        this.updateMenuItems();
        this.refreshPlaybackState();

        this.getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, this.categoryId)).append(")");
      }
    }
  }

  /**
   * True when the bound service holds the same playlist as this screen, by isSamePlaylist,
   * whatever track the service is on.
   */
  private boolean isPlaylistLoaded()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  private boolean isDownloading(String filename)
  {
    if (this.cacheService == null)
      return false;

    return this.cacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Compares with the playlist's own current index and needs no bound service.
   */
  private boolean isCurrentTrack()
  {
    return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
  }

  private boolean isQueuedOrDownloading(String filename)
  {
    if (this.cacheService == null)
      return false;

    CacheItem.CacheState state = this.cacheService.getStatus(filename);

    return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Stricter than isPlaylistLoaded, because the service's track index must also equal the shown
   * one. It does not check that audio is actually playing.
   */
  private boolean isPlayingCurrentTrack()
  {
    return this.audioService != null
      && this.playlist != null
      && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
      && this.audioService.currentTrackIndex == this.trackIndex;
  }

  /**
   * null or empty input never matches. Broadcasts without a file, and the "" that
   * getCurrentFileName returns when no track is loaded, are therefore ignored.
   */
  private boolean isCurrentFile(String filename)
  {
    return filename != null && filename.length() > 0 && filename.equals(this.getCurrentFileName());
  }

  private CacheItem.CacheState getCacheState(String filename)
  {
    if (this.cacheService != null)
      return this.cacheService.getStatus(filename);

    return CacheItem.CacheState.NONE;
  }

  /**
   * Acts only when the service is on the shown track. It first marks the file PAUSED in the cache,
   * then sends PAUSE through startService.
   */
  private void pausePlayback()
  {
    if (this.isPlayingCurrentTrack())
    {
      if (this.cacheService != null)
        this.cacheService.setStatus(this.getCurrentFileName(), CacheItem.CacheState.PAUSED);

      this.startService(new Intent("com.callara.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
    }
  }

  /**
   * Returns the seek bar progress in the bar's units, or 0 when there is no seek bar. playItem
   * sends this value as SEEK_TO and saves it as the level.
   */
  private int getSeekPosition()
  {
    if (this.getSeekBar() != null)
      return this.seekBar.getProgress();

    return 0;
  }

  private void setStatusText(String text)
  {
    if (this.statusText == null)
      this.statusText = (TextView)this.findViewById(R.id.status_text);

    if (this.statusText != null)
      this.statusText.setText(text);
  }

  /**
   * Returns the URI of the shown track, or "" when there is no playlist or trackIndex has no item.
   * This value is the cache key and is matched against broadcast files.
   */
  private String getCurrentFileName()
  {
    if (this.playlist != null)
    {
      AudioItem item = this.playlist.getItem(this.trackIndex);

      if (item != null)
        return item.uri;
    }

    return "";
  }

  /**
   * Does nothing without a bound cache service, so the status text keeps its previous content.
   */
  private void refreshCacheStatus(String filename)
  {
    if (this.cacheService != null)
      this.setStatusState(this.cacheService.getStatus(filename));
  }

  private void hideDownloadProgress()
  {
    if (this.downloadProgress == null)
      this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);

    if (this.downloadProgress != null)
      this.downloadProgress.setVisibility(View.GONE);
  }

  /**
   * Shows the position saved for the file, or 0:00 when the saved level is 0 or less. Example: a
   * level of 65000 puts the bar at 65000 and formats that as the current time. Without a bound
   * cache service, the bar keeps its previous value.
   */
  private void restoreSavedProgress(String filename)
  {
    if (this.cacheService != null)
    {
      int level = this.cacheService.getPosition(filename);

      if (level > 0 && this.getSeekBar() != null)
      {
        this.seekBar.setProgress(level);
        this.setCurrentTimeText(TimeFormatter.formatTime(level));
      }
      else if (this.getSeekBar() != null)
      {
        this.seekBar.setProgress(0);
        this.setCurrentTimeText("0:00");
      }
    }
  }

  /**
   * Visible when the service holds this playlist and the playlist's current index differs from the
   * shown track. The menu is invalidated only when the visibility actually changes, so repeated
   * state broadcasts do not rebuild it.
   */
  private void updateGotoItem()
  {
    if (this.goToCurrentTrackItem != null)
    {
      boolean visible = this.goToCurrentTrackItem.isVisible();
      boolean show = this.audioService != null && this.trackIndex != -1 && this.isPlaylistLoaded() && !this.isCurrentTrack();

      if (visible != show)
      {
        this.goToCurrentTrackItem.setVisible(show);
        this.supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeText == null)
      this.totalTimeText = (TextView)this.findViewById(R.id.time_total);

    if (this.totalTimeText != null)
      this.totalTimeText.setText(text);
  }

  /**
   * Uses the same rules as onPrepareOptionsMenu, without the downloadsEnabled test. It records
   * whether anything changed and invalidates the options menu only then, which makes
   * onPrepareOptionsMenu run again.
   */
  private void updateMenuItems()
  {
    boolean changed = false;

    if (this.cacheService != null && this.playlist != null)
    {
      String currentFileName = this.getCurrentFileName();
      AudioItem currentItem = this.playlist.getItem(this.trackIndex);
      // Online means remote and not yet stored. Download and cancel are hidden for anything else;
      // delete shows for a stored file.
      boolean onlineAudio = (currentItem != null && currentItem.isRemote() && !this.cacheService.isDownloaded(currentFileName));

      if (this.downloadItem != null)
      {
        boolean show = onlineAudio && this.canDownload(currentFileName);

        if (this.downloadItem.isVisible() != show)
        {
          this.downloadItem.setVisible(show);
          changed = true;
        }
      }

      if (this.cancelDownloadItem != null)
      {
        boolean show = onlineAudio && this.isDownloading(currentFileName);

        if (this.cancelDownloadItem.isVisible() != show)
        {
          this.cancelDownloadItem.setVisible(show);
          changed = true;
        }
      }

      if (this.deleteItem != null)
      {
        boolean show = this.cacheService.isDownloaded(this.getCurrentFileName());

        if (this.deleteItem.isVisible() != show)
        {
          this.deleteItem.setVisible(show);
          changed = true;
        }
      }
    }
    else
    {
      // Without a cache service or a playlist, any visible item is hidden, and hiding it counts as
      // a change.
      if (this.downloadItem != null && this.downloadItem.isVisible())
      {
        this.downloadItem.setVisible(false);
        changed = true;
      }

      if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible())
      {
        this.cancelDownloadItem.setVisible(false);
        changed = true;
      }

      if (this.deleteItem != null && this.deleteItem.isVisible())
      {
        this.deleteItem.setVisible(false);
        changed = true;
      }
    }

    if (changed)
      this.supportInvalidateOptionsMenu();
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeText == null)
      this.currentTimeText = (TextView)this.findViewById(R.id.time_current);

    if (this.currentTimeText != null)
      this.currentTimeText.setText(text);
  }

  /**
   * Brings the buttons, blinking and status text in line with the bound service. If the service is
   * on another track, this track shows as not playing. With no service bound, nothing changes.
   */
  private void refreshPlaybackState()
  {
    if (this.audioService != null)
    {
      // A track the service is not on shows as not playing.
      if (!this.isPlayingCurrentTrack())
      {
        this.setPlayPauseVisible(false);
        this.stopBlinking();
        return;
      }
      this.setPlayPauseVisible(this.audioService.isPlaying());

      AudioService.PlaybackState state = this.audioService.getPlaybackState();

      if (state == AudioService.PlaybackState.Playing)
      {
        this.updateSeekBar();
        this.stopBlinking();
        // While playing, the cache's own state for the file takes priority over PLAYING. Example:
        // a file the cache reports as STREAMING shows that label.
        this.setStatusState(this.resolveCacheState(this.getCurrentFileName(), CacheItem.CacheState.PLAYING));
      }
      else if (state == AudioService.PlaybackState.Paused)
      {
        this.startBlinking();
        this.setStatusState(CacheItem.CacheState.PAUSED);
      }
      else if (state == AudioService.PlaybackState.Stopped)
      {
        this.resetSeekBar();
        this.stopBlinking();
        this.setStatusState(this.resolveCacheState(this.getCurrentFileName(), CacheItem.CacheState.STOPPED));
      }
      else if (state == AudioService.PlaybackState.Preparing)
      {
        this.stopBlinking();

        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(this.trackIndex);

          // Buffering text appears only for a remote file with no stored copy. Other items keep
          // their status while the service prepares.
          if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isDownloaded(item.uri)))
            this.setStatusText(this.getString(R.string.buffering));
        }
      }
    }
  }

  /**
   * Unlike updateSeekBar, it leaves the max alone and only zeroes the progress and the time text.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

    if (this.seekBar != null)
      this.seekBar.setProgress(0);

    this.setCurrentTimeText("0:00");
  }

  /**
   * Looks the seek bar up again on every call instead of using getSeekBar. When the service has
   * this track prepared, the bar takes the service's duration and position, and while playing it
   * starts the once-a-second progressUpdater. Otherwise the bar shows the cache's saved position.
   * The drag listener and the play/pause buttons are set again on each call. Nothing happens
   * without a bound service.
   */
  private void updateSeekBar()
  {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

    if (this.seekBar != null && this.audioService != null)
    {
      boolean currentTrack = (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
        && this.audioService.currentTrackIndex == this.trackIndex;

      if (this.audioService.isPrepared() && currentTrack)
      {
        this.seekBar.setMax(this.audioService.getDuration());

        int position = this.audioService.getCurrentPosition();

        if (position > 0)
        {
          this.seekBar.setProgress(position);
          this.setCurrentTimeText(TimeFormatter.formatTime(position));
        }
        else
        {
          this.seekBar.setProgress(0);
          this.setCurrentTimeText("0:00");
        }

        int duration = this.audioService.getDuration();
        this.setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

        // The update loop is posted on the seek bar view. progressUpdater then posts itself again
        // each second for as long as the service keeps playing.
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000);
      }
      else
      {
        AudioItem item;

        if (this.playlist != null)
          item = this.playlist.getItem(this.trackIndex);
        else
          item = null;

        if (this.cacheService != null && item != null)
        {
          // show the saved position
          int level = this.cacheService.getPosition(item.uri);

          if (level > 0)
          {
            this.seekBar.setProgress(level);
            this.setCurrentTimeText(TimeFormatter.formatTime(level));
          }
          else
          {
            this.seekBar.setProgress(0);
            this.setCurrentTimeText("0:00");
          }
        }
        else
          this.seekBar.setProgress(0);
      }

      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          // Only drags by the user act here. A drag seeks the service when it is on this track,
          // and it updates the time text and the saved level in every case. On a track that is not
          // playing, the drag therefore sets the position that playItem will send as SEEK_TO.
          if (fromUser && audioService != null)
          {
            if (isPlayingCurrentTrack())
              audioService.seekTo(progress);

            setCurrentTimeText(TimeFormatter.formatTime(progress));

            if (cacheService != null)
              cacheService.setLevel(getCurrentFileName(), progress);
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
        }
      });

      // Pause shows only when the service is playing this exact track.
      this.setPlayPauseVisible(this.audioService.isPlaying() && currentTrack);
    }
  }

  private void startBlinking()
  {
    if (this.blinkHelper != null)
      this.blinkHelper.start();
  }

  /**
   * Needs the time text to have been looked up already. It stops the timer and then forces the
   * text visible, so stopping during an invisible phase does not leave the time hidden.
   */
  private void stopBlinking()
  {
    if (this.blinkHelper != null && this.currentTimeText != null)
    {
      this.blinkHelper.stop();
      this.currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  // updates the seek bar once a second while playing
  private final Runnable progressUpdater = new Runnable() {
    // A paused service gets one last position update and then the loop stops, because it posts
    // itself again only while playing. A position of 0 or less shows as 0:00.
    @Override
    public void run() {
      // check current progress
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
      {
        // get current progress
        boolean playlistLoaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean currentTrack = (playlistLoaded && audioService.currentTrackIndex == trackIndex);

        // set the position
        if (currentTrack)
        {
          int currentPosition = audioService.getCurrentPosition();

          if (currentPosition > 0)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        if (audioService.isPlaying())
          // continue update loop
          seekBar.postDelayed(this, 1000);
      }
    }
  };

  private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
          // get audio service
          ServiceBinder binder = (ServiceBinder) service;
          // If the binder's reference yields null, nothing is marked connected and no setup runs.
          audioService = (AudioService)binder.serviceReference.get();

          if (audioService == null)
            return;

          audioServiceConnected = true;

          // update the playback state
          updateSeekBar();

          // get the AudioService playlist
          if (playlist != null)
          {
            Playlist audioPlaylist = audioService.getPlaylist();

            // Three cases. If the service has no playlist or an empty one, this screen's playlist
            // is installed. If it holds the same playlist, this screen takes the service's
            // instance, which shares its current index. If it holds another playlist, that
            // playlist is replaced only when it is not preparing, playing or paused, so audio
            // started elsewhere keeps going.
            if (audioPlaylist == null || audioPlaylist.size() == 0)
            {
              // set our current playlist in the audio service
              audioService.setPlaylist(playlist);

              // set the audio service player type to podcast
              audioService.playerType = 2;
            }
            else if (playlist.isSamePlaylist(audioPlaylist))
            {
              // set the current playlist
              playlist = audioPlaylist;
            }
            else if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing && audioPlaylist.playbackState != AudioService.PlaybackState.Playing && audioPlaylist.playbackState != AudioService.PlaybackState.Paused)
            {
              // set our current playlist in the audio service
              audioService.setPlaylist(playlist);

              // set the audio service player type to podcast
              audioService.playerType = 2;
            }

            // update menu items
            supportInvalidateOptionsMenu();

            // check player state
            if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
            {
              // check the audio item against the one in the service
              AudioItem audioItem = playlist.getCurrentItem();

              // This screen is back on a paused service at this track, so the time text blinks
              // just as it would after a PAUSED broadcast.
              if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                startBlinking();
            }
          }
          else
          {
            Playlist audioPlaylist = audioService.getPlaylist();

            // With no playlist yet, the service's playlist is taken only when it uses player type
            // 2 and names this activity class, either exactly or by its name fragment. Its current
            // track is then loaded.
            if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2)
            {
              // is it for me?
              String partialClassName = getClass().getName();
              String className = audioPlaylist.activityClassName;
              String partialName = audioPlaylist.classNameFragment;

              if (partialClassName.equals(className) || partialClassName.contains(partialName))
              {
                // get the playlist
                playlist = audioPlaylist;

                // load the current playlist track
                loadTrack(playlist.getCurrentIndex());
              }
            }
          }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
        // Cleared so that later calls see no service. audioBindRequested stays set, so onStart
        // does not bind again until onStop resets it.
        audioServiceConnected = false;
        audioService = null;
      }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // get cache service
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceReference.get();
      // Marked connected even when the reference is null, so onStop still unbinds. The setup below
      // runs only with a live service.
      cacheServiceConnected = true;

      if (cacheService != null)
      {
        // initialize caching
        cacheService.setCurrentFile("audio_cache.dat");

        // audio_cache.dat becomes the current cache file and this podcast's own file is preloaded.
        // LOADED broadcasts for either name refresh the menu in AudioCacheServiceReceiver.
        cacheService.preloadFile("Podcast38358_cache.dat");

        if (playlist != null)
        {
          // get the current track
          AudioItem currentTrack = playlist.getItem(trackIndex);

          if (currentTrack != null)
          {
            // update the status text
            refreshCacheStatus(currentTrack.uri);

            // set the seek bar
            if (audioService == null || (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex))
            {
              // The saved position is restored only when the audio service is not on this track.
              // In that case updateSeekBar already shows the live position.
              restoreSavedProgress(currentTrack.uri);
            }
          }

          // update the menu items
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Clearing the reference makes the menus and the cache checks treat the cache as unavailable
      // until the service is bound again.
      cacheServiceConnected = false;
      cacheService = null;
    }
  };

  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      // Plays in the mode read from preferences, the same as the context menu's play entry.
      playItem(playMode);
      getActivityTitleForAnalytics();
    }
  }

  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      pausePlayback();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // get action and state changed
      String action = intent.getAction();

      // The screen reacts only when the broadcast is for player type 2, the playlist's current
      // index is the shown track, and the broadcast item matches that track. Anything else resets
      // the screen to not playing. STATE must be an exact PlaybackState name, because valueOf
      // throws on an unknown name.
      if ("com.callara.broadcast.STATE_CHANGED".equals(action))
      {
        // get audio state from intent
        String state = intent.getStringExtra("com.callara.extra.STATE");
        int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

        // get audio item from intent
        AudioItem audioItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

        // check if we have an item
        boolean itemLoaded = (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()));

        // update the play button state
        if (!itemLoaded)
        {
          resetSeekBar();
          setPlayPauseVisible(false);
          stopBlinking();
        }
        else
        {
          // get the playback state
          AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);

          // update the play button state
          setPlayPauseVisible(audioState == AudioService.PlaybackState.Playing);

          // update the seek bar
          if (audioState == AudioService.PlaybackState.Playing)
          {
            updateSeekBar();
            stopBlinking();

            // get the current file
            String filename = getCurrentFileName();

            // update the status text to the actual file status
            CacheItem.CacheState fileStatus = CacheItem.CacheState.PLAYING;

            // The cache's state for the file, when it has one, replaces PLAYING, as in
            // refreshPlaybackState.
            if (filename != null)
              fileStatus = resolveCacheState(filename, fileStatus);

            setStatusState(fileStatus);
          }
          else if (audioState == AudioService.PlaybackState.Paused)
          {
            startBlinking();
            setStatusState(CacheItem.CacheState.PAUSED);
          }
          else if (audioState == AudioService.PlaybackState.Preparing)
          {
            stopBlinking();

            // update the status text
            if (playlist != null)
            {
              AudioItem currentTrack = playlist.getItem(trackIndex);

              if (currentTrack != null && currentTrack.isRemote())
              {
                // check if it's on-line
                boolean onlineAudio = (cacheService == null || !cacheService.isDownloaded(currentTrack.uri));

                // Buffering shows only while the remote file has no stored copy, or when the cache
                // service is not bound to say so.
                if (onlineAudio)
                {
                  // show buffering
                  setStatusText(getString(R.string.buffering));
                }
              }
            }
          }
          else if (audioState == AudioService.PlaybackState.Stopped)
          {
            resetSeekBar();
            stopBlinking();

            // get the current file
            String filename = getCurrentFileName();

            // update the status text to the actual file status
            CacheItem.CacheState status = CacheItem.CacheState.STOPPED;

            if (filename != null)
              status = resolveCacheState(filename, status);

            setStatusState(status);
          }

          // Only a Playing state refreshes the go-to item, which compares the service's track with
          // the one shown.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
            // update menu items
            updateGotoItem();
        }
      }
      else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
      {
        // verify current file
        String filepath = intent.getStringExtra("com.callara.extra.FILE");

        // Only the shown file's position is applied. It updates the bar and the time text and
        // saves the level, so the position is still there after a restart.
        if (isCurrentFile(filepath))
        {
          // get current position from intent
          int soughtPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null)
          {
            seekBar.setProgress(soughtPosition);
            setCurrentTimeText(TimeFormatter.formatTime(soughtPosition));
          }

          if (cacheService != null)
          {
            // cache current position
            cacheService.setLevel(filepath, soughtPosition);
          }
        }
      }
      else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // ignored
      }
      else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
      {
        // get the track index
        int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);

        // The track is reloaded only when the service moved to another index of this playlist. -1
        // leaves the screen unchanged inside loadTrack.
        if (trackIndex != Podcast38358_Episode.this.trackIndex && isPlaylistLoaded())
          // load new track
          loadTrack(trackIndex);
      }
      else if ("com.callara.broadcast.ERROR".equals(action))
      {
        // display error
        if (audioService != null)
          setStatusState(CacheItem.CacheState.ERROR);
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // get action
      String action = intent.getAction();

      if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        // verify current file
        String from = intent.getStringExtra("com.callara.extra.FROM_URI");
        // Progress for any other file is ignored, so a background download does not move this
        // screen's bar.
        if (from != null && from.length() > 0 && from.equals(getCurrentFileName()))
        {
          // get download progress from intent
          long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0l);
          long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0l);

          // With a known total, the text shows bytes done and total, and the bar takes their
          // converted values. With a total of 0, only the byte count is shown and the bar is left
          // as it was.
          if (total > 0l)
          {
            // set the status text
            setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

            // set the progress bar
            int iTotal = TimeFormatter.toProgressValue(total);
            int iProgress = TimeFormatter.toProgressValue(progress);

            if (downloadProgress == null)
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

            if (downloadProgress != null)
            {
              downloadProgress.setMax(iTotal);
              downloadProgress.setProgress(iProgress);
              // The bar hides once the converted progress reaches the converted total.
              downloadProgress.setVisibility(iProgress < iTotal ? View.VISIBLE : View.GONE);
            }
          }
          else
          {
            // set the status text
            setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
          }

          // remove the download menu
          updateMenuItems();
        }
      }
      else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        // verify current file
        String from = intent.getStringExtra("com.callara.extra.FROM_URI");
        // A cancelled download of this file shows CANCELLED, removes the bar, and lets the
        // download item return through updateMenuItems.
        if (from != null && from.length() > 0 && from.equals(getCurrentFileName()))
        {
          // set the status text
          setStatusState(CacheItem.CacheState.CANCELLED);

          // hide and reset download progress indicator
          hideDownloadProgress();

          // update menu items
          updateMenuItems();
        }
      }
      else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
      {
        // verify current file
        String from = intent.getStringExtra("com.callara.extra.FROM_URI");
        if (from != null && from.length() > 0 && from.equals(getCurrentFileName()))
        {
          // get the error message
          String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

          // A non-empty message from the downloader is shown inside error_message. Without one,
          // the generic ERROR label is shown.
          if (errorMessage != null && errorMessage.length() > 0)
            // display error message
            setStatusText(context.getString(R.string.error_message, errorMessage));
          else
            // set the status message
            setStatusState(CacheItem.CacheState.ERROR);

          // hide and reset download progress indicator
          hideDownloadProgress();

          // update menu items
          updateMenuItems();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // get action
      String action = intent.getAction();

      if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
      {
        // get the filename
        String filename = intent.getStringExtra("com.callara.extra.FILENAME");

        if (filename == null)
          return;

        // Only the two cache files set up in onStart and cacheConnection trigger a menu refresh,
        // since download and delete visibility depend on loaded cache data.
        if (filename.equals("audio_cache.dat") || filename.equals("Podcast38358_cache.dat"))
          // enable the context menu
          updateMenuItems();
      }
      else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        // get the filename
        String filename = intent.getStringExtra("com.callara.extra.FROM_URI");

        // The menu is refreshed when this file starts downloading, so download hides and cancel
        // can appear.
        if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
          // enable the context menu
          updateMenuItems();
      }
      else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        // get the filename
        String filename = intent.getStringExtra("com.callara.extra.FROM_URI");

        // A finished or already-present download of this file removes the bar, refreshes the menus
        // and shows DOWNLOADED before the cache entry is updated.
        if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
        {
          hideDownloadProgress();

          // make sure the downloading status is removed
          updateMenuItems();

          // set the status text
          setStatusState(CacheItem.CacheState.DOWNLOADED);

          if (cacheService != null && playlist != null)
          {
            // -1 means there is no live position. A level is taken only while the service is
            // playing or paused on this track, and the position is then saved together with
            // DOWNLOADED. Otherwise only the status changes.
            int level = -1;

            // get the current position
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
              level = audioService.getCurrentPosition();

            if (level != -1)
            {
              // update the cached value
              cacheService.setLevelWithStatus(filename, level, CacheItem.CacheState.DOWNLOADED);
            }
            else
              // set it to downloaded
              cacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
          }
        }
      }
      else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
      {
        // get the file that was deleted
        String from = intent.getStringExtra("com.callara.extra.FROM_URI");

        // Shows the deleted note for 4500 ms, then restores the status from playback (PLAYING or
        // PAUSED) or from the cache, and refreshes the menus so that delete disappears.
        if (from != null && from.length() > 0 && from.equals(getCurrentFileName()))
        {
          // display "file deleted"
          setStatusText(context.getString(R.string.status_deleted));

          if (handler != null)
            // wait 4.5 seconds then remove it
            handler.postDelayed(new Runnable() {
              @Override
              public void run()
              {
                // display the previous app state
                if (audioService != null)
                {
                  if (audioService.isPlaying())
                    setStatusState(CacheItem.CacheState.PLAYING);
                  else if (audioService.isPaused())
                    setStatusState(CacheItem.CacheState.PAUSED);
                  else if (cacheService != null)
                    setStatusState(cacheService.getStatus(getCurrentFileName()));
                }
                else if (cacheService != null)
                  setStatusState(cacheService.getStatus(getCurrentFileName()));

                updateMenuItems();
              }
            }, 4500l);

          // notify user
          Toast.makeText(Podcast38358_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
      {
        // get the file that was cancelled
        String from = intent.getStringExtra("com.callara.extra.FROM_URI");

        // A cancel for this file shows CANCELLED and re-evaluates the menus. Other files are
        // ignored.
        if (from != null && from.length() > 0 && from.equals(getCurrentFileName()))
        {
          // display "cancelled"
          setStatusState(CacheItem.CacheState.CANCELLED);

          // update the menu items
          updateMenuItems();
        }
      }
      else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
      {
        // get the file that failed
        String from = intent.getStringExtra("com.callara.extra.FROM_URI");

        if (from != null && from.length() > 0 && from.equals(getCurrentFileName()))
        {
          // get the error message
          String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

          // Like the downloader's error branch, a non-empty message is shown inside error_message,
          // and the generic ERROR label is used otherwise.
          if (errorMessage != null && errorMessage.length() > 0)
            // display error message
            setStatusText(context.getString(R.string.error_message, errorMessage));
          else
            // set the status symbol
            setStatusState(CacheItem.CacheState.ERROR);

          // update the menu items
          updateMenuItems();
        }
      }
      else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // get the filename
        String filename = intent.getStringExtra("com.callara.extra.FILE");

        // STATUS must be an exact CacheState name for valueOf. A missing STATUS extra is skipped,
        // and a known state replaces the status text and re-evaluates the menus.
        if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
        {
          String statusString = intent.getStringExtra("com.callara.extra.STATUS");

          if (statusString != null)
          {
            // parse the status
            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);

            // update the status symbol
            setStatusState(status);

            // enable the context menu
            updateMenuItems();
          }
        }
      }
    }
  }
}
