/*
 * Runs the detail screen for one podcast episode. It shows the episode's title, date, description,
 * playback position and download state, and lets the user play, pause, stop, rewind, seek,
 * download, cancel, delete and share it. onStart binds an audio player service and a download
 * cache service and registers three local broadcast receivers. onStop saves the cache and undoes
 * those steps, so the service fields can be null whenever the screen is not started. trackIndex
 * ties everything together: showTrack sets it, and the playback checks compare it with the
 * service's currentTrackIndex after matching playlists with isSamePlaylist.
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

public class Podcast_1598721432_367d0cc25e_Episode extends AndromoActivity {
   /**
    * Stays -1 until onCreate resolves it by name through ResourceLookup; showTrack reads it only
    * to look the podcast's name back up.
    */
   int podcastId = -1;
   /**
    * Index into playlist of the episode on screen, or -1 before showTrack accepts one. It is saved
    * under "Track" by onSaveInstanceState and read back in onCreate.
    */
   private int trackIndex = -1;
   /**
    * When false, onCreateOptionsMenu removes the share entry instead of pinning it to the toolbar.
    */
   private boolean showShareItem = true;
   /**
    * Set as soon as bindService is called for the audio service, before onServiceConnected fires.
    * It stops onStart from binding twice, and it lets onStop unbind a connection that is still
    * pending.
    */
   private boolean bindingRequested;
   /**
    * Counterpart of bindingRequested for the cache service. onStop clears it only inside its
    * cacheServiceBound branch.
    */
   private boolean cacheBindingRequested;
   private int toolbarColor;
   /**
    * The four menu items are cached by onCreateOptionsMenu and stay null until the menu is
    * inflated, so each user checks for null before toggling visibility.
    */
   private MenuItem gotoCurrentItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   /**
    * Starts as STREAM and is replaced in onStart by the stored preference. The play button and
    * context item 15 use it, while item 14 forces STREAM.
    */
   private PlayerType playMode = PlayerType.STREAM;
   private ProgressBar downloadProgress;
   private SeekBar seekBar;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView statusText;
   /**
    * Phase flag that the blinker flips on each tick; the tick shows the elapsed-time text when the
    * flag is set and hides it when it is clear.
    */
   private boolean statusBlinkOn;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   /**
    * When the bound service holds an equal playlist (isSamePlaylist), this field is replaced by
    * the service's own instance. Current-index reads then see the service's position.
    */
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver audioCacheReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static gate for the download, cancel and delete entries: onPrepareOptionsMenu hides all three
    * and onCreateContextMenu skips the download entries while it is false.
    */
   private static boolean downloadsEnabled;
   /**
    * Created with the activity, so the delayed status restore after a deletion runs on the thread
    * that built the screen.
    */
   private final Handler handler = new Handler();
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
   /**
    * Tint for the controls until applyTextColor resolves a theme or swatch color.
    */
   private int textColor = -536870913;
   private Podcast_1598721432_367d0cc25e_Episode.PlayClickListener playClickListener = new Podcast_1598721432_367d0cc25e_Episode.PlayClickListener();
   private Podcast_1598721432_367d0cc25e_Episode.PauseClickListener pauseClickListener = new Podcast_1598721432_367d0cc25e_Episode.PauseClickListener();
   private boolean audioServiceBound;
   /**
    * Reconciles this screen's playlist with the one the audio service already holds, so opening an
    * episode does not take over playback of another list.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      // The binder yields the service through its reference, which can be null. If this screen has
      // a playlist and the service's list is empty, or is different and not preparing, playing or
      // paused, the screen hands its list to the service; an equal list is adopted instead.
      // Without a playlist of its own, the screen adopts the service's list only if the service
      // uses player type 2 and the list names this activity class, then shows that list's current
      // track.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Podcast_1598721432_367d0cc25e_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         if(Podcast_1598721432_367d0cc25e_Episode.this.audioService != null) {
            Podcast_1598721432_367d0cc25e_Episode.this.audioServiceBound = true;
            Podcast_1598721432_367d0cc25e_Episode.this.setupSeekBar();
            if(Podcast_1598721432_367d0cc25e_Episode.this.playlist != null) {
               Playlist servicePlaylist = Podcast_1598721432_367d0cc25e_Episode.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  // An equal playlist is replaced by the service's object so both read the same
                  // current index and playback state.
                  if(Podcast_1598721432_367d0cc25e_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                     Podcast_1598721432_367d0cc25e_Episode.this.playlist = servicePlaylist;
                  } else if(servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                     Podcast_1598721432_367d0cc25e_Episode.this.audioService.setPlaylist(Podcast_1598721432_367d0cc25e_Episode.this.playlist);
                     // Player type 2 matches the value that onStart and playTrack send and that
                     // AudioServiceReceiver tests on STATE_CHANGED broadcasts.
                     Podcast_1598721432_367d0cc25e_Episode.this.audioService.playerType = 2;
                  }
               } else {
                  Podcast_1598721432_367d0cc25e_Episode.this.audioService.setPlaylist(Podcast_1598721432_367d0cc25e_Episode.this.playlist);
                  Podcast_1598721432_367d0cc25e_Episode.this.audioService.playerType = 2;
               }

               // The menu is rebuilt because the go-to-current-track entry depends on the
               // service's playlist, which has just been settled.
               Podcast_1598721432_367d0cc25e_Episode.this.supportInvalidateOptionsMenu();
               // After a reconnect to a service paused on this very item, blinking is resumed
               // here, since onStop stopped it.
               if(Podcast_1598721432_367d0cc25e_Episode.this.audioService != null && Podcast_1598721432_367d0cc25e_Episode.this.playlist.getCurrentIndex() == Podcast_1598721432_367d0cc25e_Episode.this.trackIndex && Podcast_1598721432_367d0cc25e_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                  AudioItem currentItem = Podcast_1598721432_367d0cc25e_Episode.this.playlist.getCurrentItem();
                  if(currentItem != null && currentItem.isSameAs(Podcast_1598721432_367d0cc25e_Episode.this.audioService.getCurrentItem())) {
                     Podcast_1598721432_367d0cc25e_Episode.this.startBlinking();
                  }
               }
            } else {
               Playlist servicePlaylist = Podcast_1598721432_367d0cc25e_Episode.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() > 0 && Podcast_1598721432_367d0cc25e_Episode.this.audioService.getPlayerType() == 2) {
                  String className = Podcast_1598721432_367d0cc25e_Episode.this.getClass().getName();
                  // The list is adopted if its activityClassName equals this class name exactly,
                  // or if this class name contains its classNameFragment.
                  if(className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
                     Podcast_1598721432_367d0cc25e_Episode.this.playlist = servicePlaylist;
                     Podcast_1598721432_367d0cc25e_Episode.this.showTrack(Podcast_1598721432_367d0cc25e_Episode.this.playlist.getCurrentIndex());
                  }
               }
            }

         }
      }

      // Android calls this when the connection is lost unexpectedly, not on unbindService. onStop
      // therefore clears the same fields itself.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Podcast_1598721432_367d0cc25e_Episode.this.audioServiceBound = false;
         Podcast_1598721432_367d0cc25e_Episode.this.audioService = null;
      }
   };
   /**
    * On connect, selects the shared cache file and preloads this podcast's file, then refreshes
    * the status label, the resume position and the menu entries for the episode on screen.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         // Marked bound even if the reference came back null, so onStop still unbinds.
         Podcast_1598721432_367d0cc25e_Episode.this.cacheServiceBound = true;
         if(Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService != null) {
            Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService.preloadFile("Podcast_1598721432_367d0cc25e_cache.dat");
            if(Podcast_1598721432_367d0cc25e_Episode.this.playlist != null) {
               AudioItem item = Podcast_1598721432_367d0cc25e_Episode.this.playlist.getItem(Podcast_1598721432_367d0cc25e_Episode.this.trackIndex);
               if(item != null) {
                  Podcast_1598721432_367d0cc25e_Episode.this.updateCacheStatus(item.uri);
                  boolean playingThisTrack;
                  if(Podcast_1598721432_367d0cc25e_Episode.this.audioService != null && Podcast_1598721432_367d0cc25e_Episode.this.playlist.isSamePlaylist(Podcast_1598721432_367d0cc25e_Episode.this.audioService.getPlaylist()) && Podcast_1598721432_367d0cc25e_Episode.this.audioService.currentTrackIndex == Podcast_1598721432_367d0cc25e_Episode.this.trackIndex) {
                     playingThisTrack = true;
                  } else {
                     playingThisTrack = false;
                  }

                  // When the player is on this track its live position drives the bar (see
                  // setupSeekBar), so the saved cache position is restored only for other tracks.
                  if(!playingThisTrack) {
                     Podcast_1598721432_367d0cc25e_Episode.this.restoreDownloadProgress(item.uri);
                  }
               }

               Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
            }
         }

      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Podcast_1598721432_367d0cc25e_Episode.this.cacheServiceBound = false;
         Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService = null;
      }
   };
   // Blinks the elapsed-time text while playback is paused.
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      // Ticks before currentTimeText has been looked up do nothing, and the flag is not flipped.
      @Override
      public final void run() {
         if(Podcast_1598721432_367d0cc25e_Episode.this.currentTimeText != null) {
            if(Podcast_1598721432_367d0cc25e_Episode.this.statusBlinkOn) {
               Podcast_1598721432_367d0cc25e_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
            } else {
               Podcast_1598721432_367d0cc25e_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
            }

            Podcast_1598721432_367d0cc25e_Episode.this.statusBlinkOn = !Podcast_1598721432_367d0cc25e_Episode.this.statusBlinkOn;
         }

      }
   });
   /**
    * Moves the seek bar once per second while the service plays this track. The bar counts
    * milliseconds: a 90-second episode has max 90000, so position 45000 sits at the midpoint and
    * formatTime renders the elapsed text.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Podcast_1598721432_367d0cc25e_Episode.this.seekBar != null && Podcast_1598721432_367d0cc25e_Episode.this.audioService != null && (Podcast_1598721432_367d0cc25e_Episode.this.audioService.isPlaying() || Podcast_1598721432_367d0cc25e_Episode.this.audioService.isPaused())) {
            boolean playingThisTrack;
            if(Podcast_1598721432_367d0cc25e_Episode.this.playlist != null && Podcast_1598721432_367d0cc25e_Episode.this.playlist.isSamePlaylist(Podcast_1598721432_367d0cc25e_Episode.this.audioService.getPlaylist()) && Podcast_1598721432_367d0cc25e_Episode.this.audioService.currentTrackIndex == Podcast_1598721432_367d0cc25e_Episode.this.trackIndex) {
               playingThisTrack = true;
            } else {
               playingThisTrack = false;
            }

            if(playingThisTrack) {
               int position = Podcast_1598721432_367d0cc25e_Episode.this.audioService.getCurrentPosition();
               // A zero or negative position is pinned to 0 and shown as "0:00" rather than passed
               // to the formatter.
               if(position > 0) {
                  Podcast_1598721432_367d0cc25e_Episode.this.seekBar.setProgress(position);
                  Podcast_1598721432_367d0cc25e_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(position));
               } else {
                  Podcast_1598721432_367d0cc25e_Episode.this.seekBar.setProgress(0);
                  Podcast_1598721432_367d0cc25e_Episode.this.setCurrentTimeText("0:00");
               }
            }

            // The runnable reschedules itself only while playing. A pause lets the chain end, and
            // setupSeekBar starts a new one when playback is playing again.
            if(Podcast_1598721432_367d0cc25e_Episode.this.audioService.isPlaying()) {
               Podcast_1598721432_367d0cc25e_Episode.this.seekBar.postDelayed(Podcast_1598721432_367d0cc25e_Episode.this.progressUpdater, 1000L);
            }
         }

      }
   };

   /**
    * onStop nulls seekBar, so the first call after a restart looks the view up again.
    */
   private SeekBar getSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      return this.seekBar;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Podcast_1598721432_367d0cc25e_activity_title);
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

   /**
    * Delegates to the shared navigation helper with the "material" key to decide whether the
    * parent screen can be reached.
    */
   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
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
    * Handles the context menu entries 11 to 19 that onCreateContextMenu adds. Cases that end with
    * break reach the final return true; the others return directly. Ids outside this range go to
    * the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent intent;
      switch(item.getItemId()) {
      case 11:
         if(this.playlist == null) {
            return true;
         }

         AudioItem track = this.playlist.getItem(this.trackIndex);
         if(track == null) {
            return true;
         }

         // A fresh request code from IdGenerator keeps this PendingIntent distinct from earlier
         // ones built from equal intents, which Android would otherwise reuse.
         int requestCode = IdGenerator.nextId();
         // The PendingIntent plays this track once the download finishes and is passed along with
         // the download request.
         PendingIntent playIntent = Podcast_1598721432_367d0cc25e.createPlayPendingIntent(this, this.playlist, this.trackIndex, track.title, requestCode);
         if(this.audioCacheService != null) {
            this.audioCacheService.startDownload(this.getCurrentFileUrl(), false, true, playIntent);
         } else {
            // Without a bound cache service, the same request is sent as a start-service intent
            // carrying the URI, the autoplay flag and the PendingIntent, so it still works before
            // the binding completes.
            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.callara.extra.FROM_URI", this.getCurrentFileUrl());
            intent.putExtra("com.callara.extra.AUTOPLAY", true);
            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
            this.startService(intent);
         }
         break;
      case 12:
         if(this.audioCacheService != null) {
            this.audioCacheService.download(this.getCurrentFileUrl(), false);
         } else {
            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.callara.extra.FROM_URI", this.getCurrentFileUrl());
            intent.putExtra("com.callara.extra.AUTOPLAY", false);
            this.startService(intent);
         }

         return true;
      // Cancel has no intent fallback, so it does nothing until the cache service is bound.
      case 13:
         if(this.audioCacheService != null) {
            this.audioCacheService.cancelDownload(this.getCurrentFileUrl());
         }

         return true;
      // Item 14 streams whatever the stored play mode is; item 15 uses the stored mode.
      case 14:
         this.playTrack(PlayerType.STREAM);
         break;
      case 15:
         this.playTrack(this.playMode);
         break;
      case 16:
         if(this.isPlayingThisTrack()) {
            this.pausePlayback();
         }

         return true;
      // Stop is sent only when the service is playing this screen's playlist, so stopping from
      // here cannot end an unrelated list.
      case 17:
         if(this.isPlaylistActive()) {
            intent = new Intent("com.callara.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
         }

         return true;
      // Rewinds the service to 0 and clears the saved position of the playlist's current item,
      // which can differ from the episode on screen. The bar here is reset only when this track is
      // the one playing.
      case 18:
         if(this.isPlaylistActive()) {
            this.audioService.seekTo(0);
            if(this.audioCacheService != null && this.playlist != null) {
               AudioItem current = this.playlist.getCurrentItem();
               if(current != null) {
                  this.audioCacheService.setLevel(current.uri, 0);
               }
            }

            if(this.getSeekBar() != null && this.isPlayingThisTrack()) {
               this.seekBar.setProgress(0);
               this.setCurrentTimeText("0:00");
            }
         }

         return true;
      case 19:
         if(this.audioCacheService != null) {
            this.audioCacheService.deleteDownload(this.getCurrentFileUrl());
         } else {
            intent = new Intent("com.callara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.callara.extra.FROM_URI", this.getCurrentFileUrl());
            this.startService(intent);
         }

         return true;
      default:
         return super.onContextItemSelected(item);
      }

      this.getActivityTitleForAnalytics();
      return true;
   }

   /**
    * Builds the controls and registers the play button, the pause button and their container for
    * the long-press context menu. The track itself is shown here only when a playlist is already
    * set; otherwise onStart resolves the playlist and shows it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Podcast_1598721432_367d0cc25e_activity_title);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.episode_controls);
         // Setting the inflated id to NO_ID leaves the inflated layout without a replacement id, so
         // lookups by the children's own ids still work.
         controlsStub.setInflatedId(View.NO_ID);
         // If the stub inflates nothing, it is hidden so it takes no space.
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this.playClickListener);
         this.registerForContextMenu(this.playButton);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this.pauseClickListener);
         this.registerForContextMenu(this.pauseButton);
      }

      if(this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if(this.buttonsView != null) {
         this.registerForContextMenu(this.buttonsView);
      }

      if(this.podcastId == -1) {
         this.podcastId = ResourceLookup.getId(this, "com.callara.Podcast_1598721432_367d0cc25e");
      }

      // Restores the index saved under "Track"; a saved -1 means no track had been chosen.
      if(savedInstanceState != null) {
         this.trackIndex = savedInstanceState.getInt("Track");
         if(this.playlist != null && this.trackIndex != -1) {
            this.showTrack(this.trackIndex);
         }
      }

      // With a playlist but no index yet, the launch intent's TRACK_INDEX picks the episode and
      // the manager's current playlist replaces the field.
      if(this.playlist != null && this.trackIndex == -1) {
         Intent intent = this.getIntent();
         if(intent != null) {
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            this.playlist = Podcast_1598721432_367d0cc25e_PlaylistManager.getCurrentPlaylist();
            this.showTrack(index);
         }
      }

      // Places an ad in the content ad container; onDelayedAdLoad repeats this when ads become
      // ready later.
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // With the music stream, the hardware volume keys control podcast playback on this
      // screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // -1 tells applyTextColor to take the text color from the toolbar theme.
      this.applyTextColor(-1);
   }

   /**
    * Builds the long-press menu from live state and needs both the cache service and a playlist;
    * without either, only the header is set. A remote, not yet downloaded episode gets download,
    * cancel, stream, pause and stop choices. A local or downloaded one gets play, pause and stop.
    * Rewind and delete are added in both cases when they apply.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      if(menu == null) {
         return;
      }

      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if(this.audioCacheService != null && this.playlist != null) {
         AudioItem item = this.playlist.getItem(this.trackIndex);
         if(item != null && item.isRemote() && !this.audioCacheService.isDownloaded(this.getCurrentFileUrl())) {
            if(downloadsEnabled && this.canDownload(this.getCurrentFileUrl())) {
               addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
               addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }

            if(this.isQueuedOrDownloading(this.getCurrentFileUrl())) {
               addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String fileUrl = this.getCurrentFileUrl();
            boolean canStream = false;
            if(this.audioCacheService != null) {
               CacheItem.CacheState status = this.audioCacheService.getStatus(fileUrl);
               // Stream is offered only when the file is in none of the active or finished states.
               // For example, QUEUED allows it, while DOWNLOADING or PAUSED hides it.
               canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
            }

            if(canStream) {
               addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }

            if(this.isPlayingThisTrack() && this.audioService.isPlaying()) {
               addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            if(this.isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
               addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
         } else if(this.audioService == null) {
            if(!this.isPlayingThisTrack() || !this.audioService.isPlaying()) {
               addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
         } else {
            if(!this.isPlayingThisTrack() || !this.audioService.isPlaying()) {
               addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }

            if(this.isPlayingThisTrack() && this.audioService.isPlaying()) {
               addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            if(this.isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
               addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
         }

         // Rewind appears only when the bar has moved from the start.
         if(this.seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
         }

         if(this.audioCacheService.isDownloaded(this.getCurrentFileUrl())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Keeps references to the go-to-current-track, download, cancel and delete items so that
    * onPrepareOptionsMenu and updateMenuItems can toggle them later without searching the menu
    * again.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
      this.downloadItem = menu.findItem(R.id.download);
      this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
      this.deleteItem = menu.findItem(R.id.delete);
      if(this.showShareItem) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            // SHOW_AS_ACTION_ALWAYS keeps the share action in the toolbar instead of the overflow
            // menu.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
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
      AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * setIntent makes later getIntent calls, as in onStart, see the new launch data. The manager's
    * current playlist replaces the field only when it exists, and a TRACK_INDEX of -1 keeps the
    * episode already on screen.
    */
   @Override
   public void onNewIntent(Intent intent) {
      if(intent != null) {
         this.setIntent(intent);
         Playlist currentPlaylist = Podcast_1598721432_367d0cc25e_PlaylistManager.getCurrentPlaylist();
         if(currentPlaylist != null) {
            this.playlist = currentPlaylist;
         }

         int index = intent.getIntExtra("TRACK_INDEX", -1);
         if(index != -1) {
            this.showTrack(index);
         }

      }
   }

   /**
    * Preferences and share end with break and open an activity from the intent built in their
    * case; every other handled item returns directly.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      switch(item.getItemId()) {
      case R.id.cancel_download:
         if(this.audioCacheService != null) {
            this.audioCacheService.cancelDownload(this.getCurrentFileUrl());
         }

         return true;
      case R.id.delete:
         if(this.audioCacheService != null) {
            this.audioCacheService.deleteDownload(this.getCurrentFileUrl());
         } else {
            intent = new Intent("com.callara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.callara.extra.FROM_URI", this.getCurrentFileUrl());
            this.startService(intent);
         }

         return true;
      case R.id.download:
         if(this.audioCacheService != null) {
            this.audioCacheService.download(this.getCurrentFileUrl(), false);
         } else {
            Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.callara.extra.FROM_URI", this.getCurrentFileUrl());
            downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
            this.startService(downloadIntent);
         }

         return true;
      // Jumps to the playlist's current index. It shows a toast instead when nothing is current
      // (-1) or no playlist is loaded.
      case R.id.goto_current_track: {
         int messageId;
         if(this.playlist != null) {
            int currentIndex = this.playlist.getCurrentIndex();
            if(currentIndex != -1) {
               this.showTrack(currentIndex);
               return true;
            }

            messageId = R.string.no_current_track;
         } else {
            messageId = R.string.error_no_playlist;
         }

         Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
         return true;
      }
      case R.id.preferences:
         intent = new Intent(this, PodcastPreferences.class);
         break;
      case R.id.rewind:
         if(this.isPlaylistActive()) {
            this.audioService.seekTo(0);
            if(this.audioCacheService != null && this.playlist != null) {
               AudioItem current = this.playlist.getCurrentItem();
               if(current != null) {
                  this.audioCacheService.setLevel(current.uri, 0);
               }
            }

            if(this.getSeekBar() != null && this.isPlayingThisTrack()) {
               this.seekBar.setProgress(0);
               this.setCurrentTimeText("0:00");
            }
         }

         return true;
      // Builds "title (details) uri", with details joined by ", " in the order artist, album,
      // date. For title T, artist A, album B and no date the text is "T (A, B) " followed by the
      // uri. With all three empty it is just "T uri". Without a playlist the activity title is
      // used, and with a playlist but no item the text is empty.
      case R.id.share: {
         String shareText = "";
         String listeningTo = this.getTitle().toString();
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(this.trackIndex);
            if(track != null) {
               String title = track.title;
               String artist = track.artist;
               String album = track.album;
               String pubDate = track.date;
               boolean hasArtist;
               if(artist != null && artist.length() > 0) {
                  hasArtist = true;
               } else {
                  hasArtist = false;
               }

               boolean hasAlbum;
               if(album != null && album.length() > 0) {
                  hasAlbum = true;
               } else {
                  hasAlbum = false;
               }

               boolean hasDate;
               if(pubDate != null && pubDate.length() > 0) {
                  hasDate = true;
               } else {
                  hasDate = false;
               }

               if(hasArtist || hasAlbum || hasDate) {
                  String details = title + " (";
                  if(hasArtist) {
                     details = details + artist;
                     if(hasAlbum) {
                        details = details + ", " + album;
                     }

                     if(hasDate) {
                        Date date = DateParser.parse(pubDate);
                        if(date != null) {
                           // Dates that DateParser cannot read are left out, and the date is
                           // formatted with abbreviated date-only flags.
                           details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                  } else if(hasAlbum) {
                     details = details + album;
                     if(hasDate) {
                        Date date = DateParser.parse(pubDate);
                        if(date != null) {
                           details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                  } else if(hasDate) {
                     Date date = DateParser.parse(pubDate);
                     if(date != null) {
                        details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }
                  }

                  title = details + ")";
               }

               shareText = title + " " + track.uri;
            }

            listeningTo = shareText;
         }

         intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         // The text is inserted into the listening_to string resource before being sent as plain
         // text.
         intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, listeningTo));
         break;
      }
      case R.id.stop:
         if(this.isPlaylistActive()) {
            intent = new Intent("com.callara.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
         }

         return true;
      default:
         return super.onOptionsItemSelected(item);
      }

      this.startActivity(intent);
      return true;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   /**
    * Runs after each invalidate. Go-to-current-track shows only when the service holds an equal
    * playlist whose current index is set and differs from the episode on screen. Download entries
    * need downloadsEnabled, the cache service and a playlist; otherwise all three are hidden.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if(this.gotoCurrentItem != null) {
         if(this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
               samePlaylist = true;
            } else {
               samePlaylist = false;
            }

            int currentIndex = this.playlist.getCurrentIndex();
            this.gotoCurrentItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
         } else {
            this.gotoCurrentItem.setVisible(false);
         }
      }

      if(downloadsEnabled && this.audioCacheService != null && this.playlist != null) {
         String fileUrl = this.getCurrentFileUrl();
         AudioItem item = this.playlist.getItem(this.trackIndex);
         boolean downloadable;
         if(item != null && item.isRemote() && !this.audioCacheService.isDownloaded(fileUrl)) {
            downloadable = true;
         } else {
            downloadable = false;
         }

         if(this.downloadItem != null) {
            this.downloadItem.setVisible(downloadable && this.canDownload(fileUrl));
         }

         if(this.cancelDownloadItem != null) {
            // Cancel counts a queued download as well as one in progress.
            this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(fileUrl));
         }

         if(this.deleteItem != null) {
            this.deleteItem.setVisible(item != null && item.isRemote() && this.audioCacheService.isDownloaded(this.getCurrentFileUrl()));
         }
      } else {
         if(this.downloadItem != null) {
            this.downloadItem.setVisible(false);
         }

         if(this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(false);
         }

         if(this.deleteItem != null) {
            this.deleteItem.setVisible(false);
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
    * The index is stored even when it is -1; onCreate reads it back under the same key.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("Track", this.trackIndex);
   }

   /**
    * Resolves the playlist from the manager if none is held, then shows the saved index, or the
    * launch intent's TRACK_INDEX when no index is saved. Next it reloads the play mode, binds both
    * services, registers the receivers and primes the seek bar. Receivers are registered only when
    * their field is null, so a repeated onStart does not register them twice.
    */
   @Override
   public void onStart() {
      super.onStart();
      if(this.playlist == null) {
         this.playlist = Podcast_1598721432_367d0cc25e_PlaylistManager.getCurrentPlaylist();
      }

      if(this.playlist != null) {
         int index;
         if(this.trackIndex != -1) {
            index = this.trackIndex;
            this.showTrack(index);
         } else {
            Intent launchIntent = this.getIntent();
            if(launchIntent != null) {
               index = launchIntent.getIntExtra("TRACK_INDEX", -1);
               if(index != -1) {
                  this.showTrack(index);
               }
            }
         }
      }

      this.playMode = PodcastPreferences.getDefaultPlayMode(this);
      if(!this.audioServiceBound && !this.bindingRequested) {
         this.bindingRequested = true;
         // The START action and player type 2 travel in the bind intent; binding alone does not
         // deliver the action to onStartCommand.
         Intent startIntent = new Intent("com.callara.audio.action.START", null, this.getApplicationContext(), AudioService.class);
         startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
         this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if(!this.cacheServiceBound && !this.cacheBindingRequested) {
         this.cacheBindingRequested = true;
         Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         // The cache service is started before it is bound, so it keeps running after onStop
         // unbinds it.
         this.startService(cacheIntent);
         this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if(this.cacheServiceBound && this.audioCacheService != null) {
         this.audioCacheService.setCurrentFile("audio_cache.dat");
         this.audioCacheService.preloadFile("Podcast_1598721432_367d0cc25e_cache.dat");
      }

      IntentFilter filter;
      if(this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
         filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.callara.broadcast.POSITION_CHANGED");
         filter.addAction("com.callara.broadcast.TRACK_CHANGED");
         filter.addAction("com.callara.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new Podcast_1598721432_367d0cc25e_Episode.AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.fileDownloaderReceiver == null) {
         filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.fileDownloaderReceiver = new Podcast_1598721432_367d0cc25e_Episode.FileDownloaderReceiver();
         if(this.fileDownloaderReceiver != null) {
            this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
         }
      }

      if(this.audioCacheReceiver == null) {
         filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.callara.AudioCache.broadcast.LOADED");
         filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
         filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.callara.AudioCache.broadcast.DELETED");
         filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.callara.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioCacheReceiver = new Podcast_1598721432_367d0cc25e_Episode.AudioCacheServiceReceiver();
         if(this.audioCacheReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
         }
      }

      // If the audio service is not connected yet, this only looks the bar up; onServiceConnected
      // calls it again once the service arrives.
      this.setupSeekBar();
   }

   /**
    * Saves the cache while the reference is still set, then unbinds and clears the service fields,
    * because onServiceDisconnected is not called on unbind. The audio connection is unbound even
    * when it is only pending. Receivers are removed, so broadcasts sent while stopped are missed;
    * onStart catches up through showTrack and setupSeekBar.
    */
   @Override
   public void onStop() {
      super.onStop();
      AudioCacheService.saveCache(this, this.audioCacheService);
      if(this.audioServiceBound || this.bindingRequested) {
         this.unbindService(this.audioConnection);
         this.audioServiceBound = false;
         this.bindingRequested = false;
         this.audioService = null;
      }

      if(this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
         this.cacheBindingRequested = false;
         this.audioCacheService = null;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.fileDownloaderReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
         this.fileDownloaderReceiver = null;
      }

      if(this.audioCacheReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
         this.audioCacheReceiver = null;
      }

      // Blinking starts again when the service reconnects paused on this track.
      this.stopBlinking();
      // The view caches are dropped so the lazy getters look them up again after a restart.
      this.statusText = null;
      this.seekBar = null;
   }

   /**
    * A backgroundColor of -1 leaves the layouts uncolored; otherwise the controls bar and the
    * episode header take the toolbar color. The foreground color goes to applyTextColor, which
    * treats -1 as a request for the theme color.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }

         layout = (LinearLayout)this.findViewById(R.id.episode_header);
         if(layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyTextColor(foregroundColor);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_episode_main);
   }

   /**
    * With -1, reads the text color of the toolbar theme; if that attribute is missing (id 0), the
    * previous textColor is kept. The icons are tinted with SRC_IN, which replaces their color and
    * keeps their alpha, and five text views get the same color.
    */
   private void applyTextColor(int color) {
      if(color == -1) {
         int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            this.textColor = color;
         }
      } else {
         this.textColor = color;
      }

      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.textColor);
      }

      textView = (TextView)this.findViewById(R.id.status_text);
      if(textView != null) {
         textView.setTextColor(this.textColor);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.textColor);
      }

      textView = (TextView)this.findViewById(R.id.track_text);
      if(textView != null) {
         textView.setTextColor(this.textColor);
      }

      textView = (TextView)this.findViewById(R.id.date_text);
      if(textView != null) {
         textView.setTextColor(this.textColor);
      }

   }

   /**
    * STOPPED and READY clear the label; any other state shows its own label text.
    */
   private void showCacheStatus(CacheItem.CacheState status) {
      if(this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if(this.statusText != null) {
         if(status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
            this.statusText.setText(status.getLabel(this));
         } else {
            this.statusText.setText("");
         }

      }
   }

   /**
    * Free-form text such as download progress or error messages; the next showCacheStatus call
    * overwrites it.
    */
   private void setStatusText(String text) {
      if(this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if(this.statusText != null) {
         this.statusText.setText(text);
      }

   }

   /**
    * Needs a valid trackIndex. Local files and assets play at once. Remote items need the cache
    * service, or a toast is shown. They play when already downloaded, stream in STREAM mode, and
    * otherwise start a download if canDownload allows one. Every play path sends the bar position
    * as SEEK_TO and saves it as the cache level, so the episode resumes where the bar stands.
    */
   private void playTrack(PlayerType mode) {
      if(this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
         if(this.audioService != null) {
            // Handing the playlist over first makes TRACK_INDEX in the play intent refer to this
            // list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
         }

         AudioItem item = this.playlist.getItem(this.trackIndex);
         if(item != null) {
            // Local files and assets skip the cache logic below and go to the direct play
            // branch.
            if(!item.isLocalFile() && !item.isAsset()) {
               if(item.isRemote()) {
                  if(this.audioCacheService != null) {
                     if(this.audioCacheService.isDownloaded(item.uri)) {
                        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.callara.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        int seekTo = this.getSeekProgress();
                        playIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                        this.audioCacheService.setLevel(item.uri, seekTo);
                        CacheItem.CacheState status;
                        // The label says STREAMING only when the service is already streaming this
                        // same file; otherwise the downloaded copy is reported as PLAYING.
                        if(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                           status = CacheItem.CacheState.STREAMING;
                        } else {
                           status = CacheItem.CacheState.PLAYING;
                        }

                        this.showCacheStatus(status);
                        this.startAndBind(playIntent);
                     } else if(mode == PlayerType.STREAM) {
                        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.callara.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        int seekTo = this.getSeekProgress();
                        playIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                        this.audioCacheService.setLevel(item.uri, seekTo);
                        CacheItem.CacheState status;
                        // Inverse of the case above: the label says PLAYING only when the service
                        // already plays this file from the cache.
                        if(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingCachedFile()) {
                           status = CacheItem.CacheState.PLAYING;
                        } else {
                           status = CacheItem.CacheState.STREAMING;
                        }

                        this.showCacheStatus(status);
                        this.startAndBind(playIntent);
                     } else if(this.canDownload(item.uri)) {
                        String fileUrl = item.uri;
                        if(fileUrl != null && fileUrl.length() > 0) {
                           // A download also needs external storage; each failure ends with its
                           // own toast and nothing starts.
                           if(StorageUtils.isExternalStorageAvailable()) {
                              this.audioCacheService.setLevel(item.uri, this.getSeekProgress());
                              // download returns false when the cache service cannot start the
                              // transfer.
                              if(!this.audioCacheService.download(fileUrl, true)) {
                                 Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                              }
                           } else {
                              Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                           }
                        }
                     }
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                  }

               }
            } else {
               Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
               playIntent.putExtra("com.callara.extra.TRACK_INDEX", this.trackIndex);
               playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
               int seekTo = this.getSeekProgress();
               playIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
               if(this.audioCacheService != null) {
                  this.audioCacheService.setLevel(item.uri, seekTo);
               }
               this.showCacheStatus(CacheItem.CacheState.PLAYING);
               this.startAndBind(playIntent);
            }
         }
      }
   }

   /**
    * Also swaps the container's click listener, so tapping anywhere on the controls does what the
    * visible button does.
    */
   private void updatePlayPauseButtons(boolean playing) {
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if(this.buttonsView != null) {
         this.buttonsView.setOnClickListener(playing?this.pauseClickListener:this.playClickListener);
      }

      if(this.playButton != null) {
         // GONE removes the hidden button from layout, so play and pause take the
         // same spot.
         this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }

   }

   /**
    * False without the cache service. Otherwise the file is blocked when it is queued,
    * downloading, downloaded or playing. For example, STREAMING still allows a download.
    */
   private boolean canDownload(String fileUrl) {
      if(this.audioCacheService == null) {
         return false;
      }

      CacheItem.CacheState status = this.audioCacheService.getStatus(fileUrl);
      return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
   }

   /**
    * Does nothing when getItem yields null for the index, and then trackIndex keeps its old value.
    * Otherwise it fills the title, the "x of y" position, the relative date and the description,
    * then refreshes the cache label, the download bar, the duration, the resume position, the
    * menus and the play state.
    */
   private void showTrack(int index) {
      if(this.playlist != null) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            this.trackIndex = index;
            String title = item.title;
            String description = item.description;
            String dateText = "";
            if(item.date != null && item.date.length() > 0) {
               Date published = DateParser.parse(item.date);
               Date now = new Date();
               if(published != null) {
                  // Dates are shown relative to now at minute resolution with abbreviated words;
                  // text DateParser cannot read is shown as given.
                  dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               } else {
                  dateText = item.date;
               }
            }

            TextView textView = (TextView)this.findViewById(R.id.title_text);
            if(textView != null) {
               textView.setText(title);
            }

            textView = (TextView)this.findViewById(R.id.track_text);
            if(this.trackIndex != -1 && this.playlist != null) {
               // Passes a 1-based position: index 0 in a 12-item list gives x = 1 and y = 12.
               String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
               if(textView != null) {
                  textView.setText(trackText);
                  textView.setVisibility(View.VISIBLE);
               }
            } else if(textView != null) {
               textView.setVisibility(View.GONE);
            }

            textView = (TextView)this.findViewById(R.id.date_text);
            if(dateText != null && dateText.length() > 0) {
               if(textView != null) {
                  textView.setText(dateText);
                  textView.setVisibility(View.VISIBLE);
               }
            } else if(textView != null) {
               textView.setVisibility(View.GONE);
            }

            textView = (TextView)this.findViewById(R.id.description_text);
            if(textView != null) {
               String descriptionText = description;
               if(description == null) {
                  descriptionText = this.getString(R.string.no_description);
               }

               textView.setText(descriptionText);
            }

            // The artist heading, divider line and text are fetched together so they are shown or
            // hidden as one group.
            textView = (TextView)this.findViewById(R.id.artist_heading);
            View artistLine = this.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.findViewById(R.id.artist_text);
            if("".length() > 0) {
               if(textView != null) {
                  textView.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText("");
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            this.updateCacheStatus(item.uri);
            // The download bar stays visible only while this file is downloading.
            if(this.getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
               this.hideDownloadProgress();
            }

            // item.duration is in seconds and the bar in milliseconds: 1800 s gives max 1,800,000.
            // A zero duration leaves the previous max and total text in place.
            if(item.duration > 0) {
               this.setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
               if(this.getSeekBar() != null) {
                  this.seekBar.setMax(item.duration * 1000);
               }
            }

            this.restoreDownloadProgress(item.uri);

            this.updateGotoTrackItem();
            this.updateMenuItems();
            this.syncPlaybackState();
            this.getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ResourceLookup.getName(this, this.podcastId)).append(")");
         }
      }

   }

   /**
    * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
    */
   private int getSeekProgress() {
      int progress;
      if(this.getSeekBar() != null) {
         progress = this.seekBar.getProgress();
      } else {
         progress = 0;
      }

      return progress;
   }

   /**
    * Reports NONE when the cache service is not bound.
    */
   private CacheItem.CacheState getCacheStatus(String fileUrl) {
      CacheItem.CacheState status;
      if(this.audioCacheService != null) {
         status = this.audioCacheService.getStatus(fileUrl);
      } else {
         status = CacheItem.CacheState.NONE;
      }

      return status;
   }

   /**
    * The cache state wins unless it is NONE. With fallback PLAYING, a cache state of DOWNLOADED
    * gives DOWNLOADED; NONE, or no service, gives PLAYING.
    */
   private CacheItem.CacheState resolveCacheStatus(String fileUrl, CacheItem.CacheState fallback) {
      CacheItem.CacheState status = CacheItem.CacheState.NONE;
      if(this.audioCacheService != null) {
         status = this.audioCacheService.getStatus(fileUrl);
      }

      if(status != CacheItem.CacheState.NONE) {
         fallback = status;
      }

      return fallback;
   }

   /**
    * Returns "" when there is no playlist or item; callers that match broadcast URIs reject empty
    * strings first, so "" matches nothing.
    */
   private String getCurrentFileUrl() {
      if(this.playlist != null) {
         AudioItem item = this.playlist.getItem(this.trackIndex);
         if(item != null) {
            return item.uri;
         }
      }

      return "";
   }

   /**
    * Compares the playlist's own current index, not the service's, with the episode on screen.
    */
   private boolean isAtCurrentTrack() {
      return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
   }

   /**
    * Null or empty input counts as a different file.
    */
   private boolean isCurrentFile(String fileUrl) {
      boolean current;
      if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(this.getCurrentFileUrl())) {
         current = true;
      } else {
         current = false;
      }

      return current;
   }

   /**
    * Tests only that the service holds an equal playlist at this index; it is also true while that
    * track is paused, stopped or preparing.
    */
   private boolean isPlayingThisTrack() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
   }

   /**
    * True when the service holds a playlist equal to this screen's, whatever track or state it is
    * in.
    */
   private boolean isPlaylistActive() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   private boolean isDownloading(String fileUrl) {
      if(this.audioCacheService == null) {
         return false;
      }

      return this.audioCacheService.getStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING;
   }

   /**
    * Broader than isDownloading: a download waiting in the queue also counts.
    */
   private boolean isQueuedOrDownloading(String fileUrl) {
      if(this.audioCacheService == null) {
         return false;
      }

      CacheItem.CacheState status = this.audioCacheService.getStatus(fileUrl);
      return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
   }

   /**
    * Acts only when the service is on this track. It marks the cache entry PAUSED and sends PAUSE
    * as a start-service intent; the buttons and blinking change later, when the STATE_CHANGED
    * broadcast arrives.
    */
   private void pausePlayback() {
      if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
         if(this.audioCacheService != null) {
            this.audioCacheService.setStatus(this.getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
         }

         Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
         this.startService(pauseIntent);
      }

   }

   private void hideDownloadProgress() {
      if(this.downloadProgress == null) {
         this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
      }

      if(this.downloadProgress != null) {
         this.downloadProgress.setVisibility(View.GONE);
      }

   }

   /**
    * A saved position above 0 moves the bar and the elapsed text; 0 or less resets both to the
    * start. Without the cache service, nothing changes.
    */
   private void restoreDownloadProgress(String fileUrl) {
      if(this.audioCacheService != null) {
         int position = this.audioCacheService.getPosition(fileUrl);
         if(position > 0 && this.getSeekBar() != null) {
            this.seekBar.setProgress(position);
            this.setCurrentTimeText(TimeFormatter.formatTime(position));
         } else if(position <= 0) {
            this.resetSeekBar();
         }
      }

   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeText == null) {
         this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeText != null) {
         this.currentTimeText.setText(text);
      }

   }

   private void setTotalTimeText(String text) {
      if(this.totalTimeText == null) {
         this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeText != null) {
         this.totalTimeText.setText(text);
      }

   }

   private void updateCacheStatus(String fileUrl) {
      if(this.audioCacheService != null) {
         this.showCacheStatus(this.audioCacheService.getStatus(fileUrl));
      }

   }

   /**
    * The menu is rebuilt only when the visibility actually flips. Visible means the service is
    * playing this playlist and its current track is not the one on screen.
    */
   private void updateGotoTrackItem() {
      if(this.gotoCurrentItem != null) {
         boolean wasVisible = this.gotoCurrentItem.isVisible();
         boolean visible;
         if(this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isAtCurrentTrack()) {
            visible = true;
         } else {
            visible = false;
         }

         if(wasVisible != visible) {
            this.gotoCurrentItem.setVisible(visible);
            this.supportInvalidateOptionsMenu();
         }
      }

   }

   /**
    * Unlike getSeekBar, this keeps going when the bar is missing and still resets the elapsed
    * text.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Reads the state directly from the service when it is on this track; otherwise it shows the
    * play button and stops blinking. Playing and Stopped merge the cache state through
    * resolveCacheStatus. Preparing shows "buffering" only for a remote file not yet downloaded,
    * and returns early so that text is not overwritten. Other states return without touching the
    * label.
    */
   private void syncPlaybackState() {
      if(this.isPlayingThisTrack()) {
         this.updatePlayPauseButtons(this.audioService.isPlaying());
         AudioService.PlaybackState state = this.audioService.getPlaybackState();
         CacheItem.CacheState status;
         String fileUrl;
         if(state == AudioService.PlaybackState.Playing) {
            this.setupSeekBar();
            this.stopBlinking();
            fileUrl = this.getCurrentFileUrl();
            status = CacheItem.CacheState.PLAYING;
            status = this.resolveCacheStatus(fileUrl, status);
         } else if(state == AudioService.PlaybackState.Paused) {
            this.startBlinking();
            status = CacheItem.CacheState.PAUSED;
         } else {
            if(state != AudioService.PlaybackState.Stopped) {
               if(state == AudioService.PlaybackState.Preparing) {
                  this.stopBlinking();
                  if(this.playlist != null) {
                     AudioItem item = this.playlist.getItem(this.trackIndex);
                     if(item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(item.uri))) {
                        this.setStatusText(this.getString(R.string.buffering));
                     }
                  }
               }

               return;
            }

            // Stopped shows the saved position, or 0:00. The status then shows the cache state,
            // if any, with STOPPED as the fallback.
            this.resetSeekBar();
            this.restoreDownloadProgress(this.getCurrentFileUrl());
            this.stopBlinking();
            fileUrl = this.getCurrentFileUrl();
            status = CacheItem.CacheState.STOPPED;
            status = this.resolveCacheStatus(fileUrl, status);
         }

         this.showCacheStatus(status);
      } else {
         this.updatePlayPauseButtons(false);
         this.stopBlinking();
      }

   }

   /**
    * Same mapping as syncPlaybackState, driven by a broadcast state instead of the service. On
    * Stopped it leaves the bar at 0:00 and does not restore the saved position.
    */
   private void applyPlaybackState(AudioService.PlaybackState state) {
      this.updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
      CacheItem.CacheState status;
      String fileUrl;
      if(state == AudioService.PlaybackState.Playing) {
         this.setupSeekBar();
         this.stopBlinking();
         fileUrl = this.getCurrentFileUrl();
         status = CacheItem.CacheState.PLAYING;
         status = this.resolveCacheStatus(fileUrl, status);
      } else if(state == AudioService.PlaybackState.Paused) {
         this.startBlinking();
         status = CacheItem.CacheState.PAUSED;
      } else {
         if(state != AudioService.PlaybackState.Stopped) {
            if(state == AudioService.PlaybackState.Preparing) {
               this.stopBlinking();
               if(this.playlist != null) {
                  AudioItem item = this.playlist.getItem(this.trackIndex);
                  if(item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isDownloaded(item.uri))) {
                     this.setStatusText(this.getString(R.string.buffering));
                  }
               }
            }

            return;
         }

         this.resetSeekBar();
         this.stopBlinking();
         fileUrl = this.getCurrentFileUrl();
         status = CacheItem.CacheState.STOPPED;
         status = this.resolveCacheStatus(fileUrl, status);
      }

      this.showCacheStatus(status);
   }

   /**
    * Skips ids already in the menu, so no entry is listed twice.
    */
   private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
      if(menu.findItem(itemId) == null) {
         menu.add(0, itemId, 0, titleRes);
      }

   }

   /**
    * Looks the bar up again on each call and needs the audio service. When the service is prepared
    * on this track, the bar takes the service's duration and position, and the one-second updater
    * starts if playing. Otherwise the bar shows the cached resume position. Dragging seeks the
    * service only for this track, but it always updates the elapsed text and the cache level, so
    * dragging an idle episode sets the point playTrack later sends as SEEK_TO.
    */
   private void setupSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null && this.audioService != null) {
         boolean playingThisTrack;
         if(this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            playingThisTrack = true;
         } else {
            playingThisTrack = false;
         }

         if(this.audioService.isPrepared() && playingThisTrack) {
            this.seekBar.setMax(this.audioService.getDuration());
            int position = this.audioService.getCurrentPosition();
            String timeText;
            if(position > 0) {
               this.seekBar.setProgress(position);
               timeText = TimeFormatter.formatTime(position);
            } else {
               this.seekBar.setProgress(0);
               timeText = "0:00";
            }

            this.setCurrentTimeText(timeText);
            int duration = this.audioService.getDuration();
            if(duration > 0) {
               timeText = TimeFormatter.formatTime(duration);
            } else {
               timeText = "0:00";
            }

            this.setTotalTimeText(timeText);
            if(this.audioService.isPlaying()) {
               this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            AudioItem item;
            if(this.playlist != null) {
               item = this.playlist.getItem(this.trackIndex);
            } else {
               item = null;
            }

            if(this.audioCacheService != null && item != null) {
               int position = this.audioCacheService.getPosition(item.uri);
               String timeText;
               if(position > 0) {
                  this.seekBar.setProgress(position);
                  timeText = TimeFormatter.formatTime(position);
               } else {
                  this.seekBar.setProgress(0);
                  timeText = "0:00";
               }

               this.setCurrentTimeText(timeText);
            } else {
               this.seekBar.setProgress(0);
            }
         }

         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
               // fromUser filters out the calls the code makes itself through setProgress.
               if(fromUser && Podcast_1598721432_367d0cc25e_Episode.this.audioService != null) {
                  boolean playingThisTrack;
                  if(Podcast_1598721432_367d0cc25e_Episode.this.playlist != null && Podcast_1598721432_367d0cc25e_Episode.this.playlist.isSamePlaylist(Podcast_1598721432_367d0cc25e_Episode.this.audioService.getPlaylist()) && Podcast_1598721432_367d0cc25e_Episode.this.audioService.currentTrackIndex == Podcast_1598721432_367d0cc25e_Episode.this.trackIndex) {
                     playingThisTrack = true;
                  } else {
                     playingThisTrack = false;
                  }

                  if(playingThisTrack) {
                     Podcast_1598721432_367d0cc25e_Episode.this.audioService.seekTo(progress);
                  }

                  Podcast_1598721432_367d0cc25e_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                  if(Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService != null) {
                     Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService.setLevel(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl(), progress);
                  }
               }

            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
         });
         this.updatePlayPauseButtons(this.audioService.isPlaying() && playingThisTrack);
      }

   }

   /**
    * The start request delivers the action; binding follows only when not yet bound. When already
    * bound, onServiceConnected will not run again, so the bar is set up here instead.
    */
   private void startAndBind(Intent intent) {
      this.startService(intent);
      if(!this.audioServiceBound) {
         this.bindingRequested = true;
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      } else {
         this.setupSeekBar();
      }

   }

   private void startBlinking() {
      if(this.blinker != null) {
         this.blinker.start();
      }

   }

   /**
    * Forces the text visible so a stop in the hidden phase does not leave it blank.
    */
   private void stopBlinking() {
      if(this.blinker != null && this.currentTimeText != null) {
         this.blinker.stop();
         this.currentTimeText.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Updates the download, cancel and delete items and rebuilds the menu only if one of them
    * changed. Cancel shows here only while downloading, not while queued. The rebuild runs
    * onPrepareOptionsMenu, which applies its own rules, the downloadsEnabled gate included.
    */
   private void updateMenuItems() {
      boolean changed = false;
      if(this.audioCacheService != null && this.playlist != null) {
         String fileUrl = this.getCurrentFileUrl();
         AudioItem item = this.playlist.getItem(this.trackIndex);
         boolean downloadable;
         if(item != null && item.isRemote() && !this.audioCacheService.isDownloaded(fileUrl)) {
            downloadable = true;
         } else {
            downloadable = false;
         }

         if(this.downloadItem != null) {
            boolean visible = downloadable && this.canDownload(fileUrl);
            if(this.downloadItem.isVisible() != visible) {
               this.downloadItem.setVisible(visible);
               changed = true;
            }
         }

         if(this.cancelDownloadItem != null) {
            boolean visible = downloadable && this.isDownloading(fileUrl);
            if(this.cancelDownloadItem.isVisible() != visible) {
               this.cancelDownloadItem.setVisible(visible);
               changed = true;
            }
         }

         if(this.deleteItem != null) {
            boolean visible = item != null && item.isRemote() && this.audioCacheService.isDownloaded(this.getCurrentFileUrl());
            if(this.deleteItem.isVisible() != visible) {
               this.deleteItem.setVisible(visible);
               changed = true;
            }
         }
      } else {
         if(this.downloadItem != null && this.downloadItem.isVisible()) {
            this.downloadItem.setVisible(false);
            changed = true;
         }

         if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
            this.cancelDownloadItem.setVisible(false);
            changed = true;
         }

         if(this.deleteItem != null && this.deleteItem.isVisible()) {
            this.deleteItem.setVisible(false);
            changed = true;
         }
      }

      if(changed) {
         this.supportInvalidateOptionsMenu();
      }

   }

   final class PlayClickListener implements View.OnClickListener {
      private PlayClickListener() {
      }

      @Override
      public final void onClick(View view) {
         // Plays the episode on screen in the stored play mode.
         Podcast_1598721432_367d0cc25e_Episode.this.playTrack(Podcast_1598721432_367d0cc25e_Episode.this.playMode);
         Podcast_1598721432_367d0cc25e_Episode.this.getActivityTitleForAnalytics();
      }
   }

   final class PauseClickListener implements View.OnClickListener {
      private PauseClickListener() {
      }

      @Override
      public final void onClick(View view) {
         Podcast_1598721432_367d0cc25e_Episode.this.pausePlayback();
      }
   }

   /**
    * Reacts only to broadcasts whose FROM_URI equals the episode on screen. With a known total
    * size it shows "x of y" text and a progress bar, which hides once progress reaches the total.
    * A total of 0 means unknown size, and only the byte count is shown.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fromUri;
         if("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
            fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl())) {
               long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
               String progressText;
               int progress;
               int total;
               if(totalBytes > 0L) {
                  progressText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                  Podcast_1598721432_367d0cc25e_Episode.this.setStatusText(progressText);
                  // Converts the long byte counts to the int values ProgressBar takes; the max and
                  // progress use the same conversion so their ratio is kept.
                  progress = TimeFormatter.toProgressValue(progressBytes);
                  total = TimeFormatter.toProgressValue(totalBytes);
                  if(Podcast_1598721432_367d0cc25e_Episode.this.downloadProgress == null) {
                     Podcast_1598721432_367d0cc25e_Episode.this.downloadProgress = (ProgressBar)Podcast_1598721432_367d0cc25e_Episode.this.findViewById(R.id.download_progress);
                  }

                  if(Podcast_1598721432_367d0cc25e_Episode.this.downloadProgress != null) {
                     Podcast_1598721432_367d0cc25e_Episode.this.downloadProgress.setMax(total);
                     Podcast_1598721432_367d0cc25e_Episode.this.downloadProgress.setProgress(progress);
                     Podcast_1598721432_367d0cc25e_Episode.this.downloadProgress.setVisibility(progress < total?View.VISIBLE:View.GONE);
                  }
               } else {
                  progressText = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                  Podcast_1598721432_367d0cc25e_Episode.this.setStatusText(progressText);
               }

               Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
            }
         } else {
            if("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
               fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
               if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl())) {
                  Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
                  Podcast_1598721432_367d0cc25e_Episode.this.hideDownloadProgress();
                  Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
               }

            } else {
               if("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                  fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                  if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl())) {
                     String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                     if(errorMessage != null && errorMessage.length() > 0) {
                        errorMessage = context.getString(R.string.error_message, errorMessage);
                        Podcast_1598721432_367d0cc25e_Episode.this.setStatusText(errorMessage);
                     } else {
                        // An error without a message falls back to the generic ERROR label.
                        Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                     }

                     Podcast_1598721432_367d0cc25e_Episode.this.hideDownloadProgress();
                     Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
                  }
               }

            }
         }
      }
   }

   /**
    * Follows the cache service. LOADED for either cache file refreshes the menus. DELETED,
    * CANCELLED, ERROR and STATUS_CHANGE update the label for the episode on screen. DOWNLOADED and
    * ALREADY_IN_CACHE hide the progress bar and mark the file downloaded.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String extra;
         if("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
            extra = intent.getStringExtra("com.callara.extra.FILENAME");
            if(extra != null && (extra.equals("audio_cache.dat") || extra.equals("Podcast_1598721432_367d0cc25e_cache.dat"))) {
               Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
            }
         } else if("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            extra = intent.getStringExtra("com.callara.extra.FROM_URI");
            if(extra != null && extra.length() > 0 && extra.equals(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl())) {
               Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
            }
         } else if(!"com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
               extra = intent.getStringExtra("com.callara.extra.FROM_URI");
               if(extra != null && extra.length() > 0 && extra.equals(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl())) {
                  Podcast_1598721432_367d0cc25e_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                  // The "deleted" notice stays for 4500 ms, then the label goes back to the player
                  // state or to the cache state.
                  if(Podcast_1598721432_367d0cc25e_Episode.this.handler != null) {
                     Podcast_1598721432_367d0cc25e_Episode.this.handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                           if(Podcast_1598721432_367d0cc25e_Episode.this.audioService != null) {
                              if(Podcast_1598721432_367d0cc25e_Episode.this.audioService.isPlaying()) {
                                 Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(CacheItem.CacheState.PLAYING);
                              } else if(Podcast_1598721432_367d0cc25e_Episode.this.audioService.isPaused()) {
                                 Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(CacheItem.CacheState.PAUSED);
                              } else if(Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService != null) {
                                 Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService.getStatus(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl()));
                              }
                           } else if(Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService != null) {
                              Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService.getStatus(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl()));
                           }

                           Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
                        }
                     }, 4500L);
                  }

                  Toast.makeText(Podcast_1598721432_367d0cc25e_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            } else if("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
               extra = intent.getStringExtra("com.callara.extra.FROM_URI");
               if(extra != null && extra.length() > 0 && extra.equals(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl())) {
                  Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
                  Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
               }
            } else if("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
               extra = intent.getStringExtra("com.callara.extra.FROM_URI");
               if(extra != null && extra.length() > 0 && extra.equals(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl())) {
                  String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                  if(errorMessage != null && errorMessage.length() > 0) {
                     errorMessage = context.getString(R.string.error_message, errorMessage);
                     Podcast_1598721432_367d0cc25e_Episode.this.setStatusText(errorMessage);
                  } else {
                     Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
                  }

                  Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
               }
            } else if("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
               // Status changes carry the file under FILE rather than FROM_URI. The status name is
               // parsed with valueOf, which throws IllegalArgumentException for a name that is not
               // a CacheState.
               extra = intent.getStringExtra("com.callara.extra.FILE");
               if(extra != null && extra.length() > 0 && extra.equals(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl())) {
                  extra = intent.getStringExtra("com.callara.extra.STATUS");
                  if(extra != null) {
                     CacheItem.CacheState status = CacheItem.CacheState.valueOf(extra);
                     Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(status);
                     Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
                  }
               }
            }
         } else {
            extra = intent.getStringExtra("com.callara.extra.FROM_URI");
            if(extra != null && extra.length() > 0 && extra.equals(Podcast_1598721432_367d0cc25e_Episode.this.getCurrentFileUrl())) {
               Podcast_1598721432_367d0cc25e_Episode.this.hideDownloadProgress();
               Podcast_1598721432_367d0cc25e_Episode.this.updateMenuItems();
               Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(CacheItem.CacheState.DOWNLOADED);
               if(Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService != null && Podcast_1598721432_367d0cc25e_Episode.this.playlist != null) {
                  int position;
                  // When this track is playing, its live position is saved with the DOWNLOADED
                  // status so the resume point survives. Otherwise only the status is set.
                  if(Podcast_1598721432_367d0cc25e_Episode.this.isPlayingThisTrack()) {
                     position = Podcast_1598721432_367d0cc25e_Episode.this.audioService.getCurrentPosition();
                  } else {
                     position = -1;
                  }

                  if(position != -1) {
                     Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService.setLevelWithStatus(extra, position, CacheItem.CacheState.DOWNLOADED);
                  } else {
                     Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService.setStatus(extra, CacheItem.CacheState.DOWNLOADED);
                  }
               }
            }
         }

      }
   }

   /**
    * Follows the audio service. STATE_CHANGED is applied only when the player type is 2 and the
    * broadcast item matches the current item of this list at the shown index; any other state
    * change resets this screen's controls. POSITION_CHANGED moves the bar and saves the level.
    * TRACK_CHANGED moves the screen to the new index while the playlist is active.
    * NOW_PLAYING_TEXT_CHANGED is ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.callara.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.callara.extra.STATE");
            int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
            if(playerType == 2 && Podcast_1598721432_367d0cc25e_Episode.this.playlist != null && currentItem != null && Podcast_1598721432_367d0cc25e_Episode.this.playlist.getCurrentIndex() == Podcast_1598721432_367d0cc25e_Episode.this.trackIndex && currentItem.isSameAs(Podcast_1598721432_367d0cc25e_Episode.this.playlist.getCurrentItem())) {
               Podcast_1598721432_367d0cc25e_Episode.this.applyPlaybackState(AudioService.PlaybackState.valueOf(state));
               // Entering Playing can change which track is current, so the go-to-current-track
               // entry is rechecked.
               if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                  Podcast_1598721432_367d0cc25e_Episode.this.updateGotoTrackItem();
               }
            } else {
               Podcast_1598721432_367d0cc25e_Episode.this.resetSeekBar();
               Podcast_1598721432_367d0cc25e_Episode.this.updatePlayPauseButtons(false);
               Podcast_1598721432_367d0cc25e_Episode.this.stopBlinking();
            }
         } else if("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.callara.extra.FILE");
            if(Podcast_1598721432_367d0cc25e_Episode.this.isCurrentFile(file)) {
               int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
               if(Podcast_1598721432_367d0cc25e_Episode.this.getSeekBar() != null) {
                  Podcast_1598721432_367d0cc25e_Episode.this.seekBar.setProgress(position);
                  Podcast_1598721432_367d0cc25e_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(position));
               }

               if(Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService != null) {
                  // Stores each reported position as the file's cache level, so the resume point
                  // tracks playback even without the bar.
                  Podcast_1598721432_367d0cc25e_Episode.this.audioCacheService.setLevel(file, position);
               }
            }
         } else if(!"com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
               int index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
               if(index != Podcast_1598721432_367d0cc25e_Episode.this.trackIndex && Podcast_1598721432_367d0cc25e_Episode.this.isPlaylistActive()) {
                  Podcast_1598721432_367d0cc25e_Episode.this.showTrack(index);
               }
            } else if("com.callara.broadcast.ERROR".equals(action) && Podcast_1598721432_367d0cc25e_Episode.this.audioService != null) {
               Podcast_1598721432_367d0cc25e_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
            }
         }

      }
   }
}
