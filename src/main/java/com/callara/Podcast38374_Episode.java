/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * status text and options and context menus for playback and download. In onStart the activity
 * binds to AudioService, which plays audio, and to AudioCacheService, which holds downloads, cache
 * states and saved positions. It also registers three local broadcast receivers; onStop undoes all
 * of this. The fields playlist and trackIndex choose the episode on screen. loadTrack fills the
 * views from them, and syncWithService, updateSeekBar and the receivers keep the buttons, seek bar
 * and status matched to the services. Either service may connect after the track has loaded, so
 * nearly every method checks for a null service and each connection callback refreshes the screen
 * again.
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

@SuppressWarnings({"deprecation", "UnusedDeclaration"})
public class Podcast38374_Episode extends AndromoActivity
{
   // Bundle key under which onSaveInstanceState stores trackIndex; onCreate reads it back so that
   // onStart can load the same episode again after the activity is recreated.
   private static final String SAVED_TRACK_INDEX = "Track";

   // Obtained in onCreate; all three receivers register and unregister through it, so they only
   // receive broadcasts sent inside this app's process.
   private LocalBroadcastManager localBroadcastManager; 

   // Static, so every instance of this screen shares one helper; isParentReachable is the only
   // code here that uses it.
   private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

   // Never set in this class, so the download menu entries stay hidden
   private static boolean downloadEnabled;

   // -1 means not yet looked up; onCreate fills it from ResourceLookup using this screen's class
   // name string, and loadTrack passes it back to ResourceLookup.getName.
   int categoryId = -1;

   // The playlist whose entry is on screen. It starts null; onStart and onNewIntent take it from
   // Podcast38374_PlaylistManager, and audioConnection may swap it for the service's own instance
   // when both describe the same list, so both then share one current index and playback state.
   private Playlist playlist;
   // Index into playlist of the episode on screen; -1 means none. loadTrack changes it only when
   // the index resolves to an item, and it survives recreation through SAVED_TRACK_INDEX.
   private int trackIndex = -1;

   // When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false it
   // removes the item from the menu.
   private boolean showShareOption = true;   
   
   // cacheBound is true only between cacheConnection's callback and onStop or a disconnect.
   // cacheBindRequested is set as soon as bindService is called, so a second onStart that arrives
   // before the connection does not bind a second time.
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private AudioCacheService audioCacheService;
   private AudioCacheServiceReceiver audioCacheReceiver;
   
   // The mode that the play button and the context Play entry pass to playTrack; onStart reloads
   // it from PodcastPreferences on every start.
   private PlayerType playMode = PlayerType.STREAM;
   
   // The same requested-versus-bound pair as for the cache, here for AudioService. onStop unbinds
   // when either flag is set, because bindService has already been issued even if
   // onServiceConnected has not yet run.
   private boolean audioServiceBound;
   private boolean audioBindRequested;

   // Null until audioConnection delivers it, and again after onStop or a disconnect; almost every
   // method tests it before use.
   private AudioService audioService;

   // View references found lazily with findViewById. seekBar and statusText are cleared in onStop
   // so they are looked up again on the next start.
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   private SeekBar seekBar;
   private TextView timeCurrentText;
   private TextView timeTotalText;
   private TextView statusText;
   private ProgressBar downloadProgress;
   
   // Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
   // null value is what tells onStart to register it again.
   private AudioServiceReceiver audioReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   
   // Created with the activity on the main thread, so the delayed status reset in the DELETED
   // branch of AudioCacheServiceReceiver runs on the UI thread.
   private final Handler handler = new Handler();
   // These four are captured in onCreateOptionsMenu and are null before it runs; their visibility
   // is then set by updateGoToTrackItem, updateMenuItems and onPrepareOptionsMenu.
   private MenuItem goToTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   // Colour used to tint the play and pause icons and the control texts; setToolbarColor replaces
   // it with a colour from the theme or from the toolbar swatch.
   private int iconColor = 0xDFFFFFFF;
   // Last header colour from onToolbarSwatchReady, used as the background of the controls and the
   // header.
   private int toolbarColor;

   // Finds the seek bar on first use; callers then use the seekBar field directly once this has
   // returned non-null.
   private SeekBar getSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      return seekBar;
   }
   
   // Asks the cache service for the file's state and falls back when no service is bound or the
   // state is NONE. With the service unbound, resolveCacheState(uri, PLAYING) gives PLAYING; with
   // a DOWNLOADED entry in the cache it gives DOWNLOADED.
   private CacheState resolveCacheState(String fileName, CacheState fallbackState)
   {
      CacheState state = CacheState.NONE;
      if (audioCacheService != null)
      {
         state = audioCacheService.getStatus(fileName);
      }
      if (state == CacheState.NONE)
      {
         return fallbackState;
      }
      return state;
   }

   // -1 means the colour comes from the theme: the toolbar_theme attribute is resolved and its
   // text colour becomes iconColor. If that attribute is absent, iconColor keeps its current
   // value. Any other value is used directly. The colour is then tinted into the play and pause
   // images and set on five text views; views missing from the layout are skipped.
   private void setToolbarColor(int color)
   {
      if (color == -1)
      {
         int attributeResourceId = ThemeUtils.getAttributeResourceId(Podcast38374_Episode.this, R.attr.toolbar_theme);
         if (attributeResourceId != 0)
         {
            iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Podcast38374_Episode.this, attributeResourceId));
            color = iconColor;
         }
      }
      else
      {
         iconColor = color;
      }
      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null)
      {
         play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null)
      {
         pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView timeCurrent = (TextView)findViewById(R.id.time_current);
      if (timeCurrent != null)
      {
         timeCurrent.setTextColor(iconColor);
      }
      TextView status = (TextView)findViewById(R.id.status_text);
      if (status != null)
      {
         status.setTextColor(iconColor);
      }
      TextView timeTotal = (TextView)findViewById(R.id.time_total);
      if (timeTotal != null)
      {
         timeTotal.setTextColor(iconColor);
      }
      TextView trackText = (TextView)findViewById(R.id.track_text);
      if (trackText != null)
      {
         trackText.setTextColor(iconColor);
      }
      TextView dateText = (TextView)findViewById(R.id.date_text);
      if (dateText != null)
      {
         dateText.setTextColor(iconColor);
      }
   }

   // Starting the service before binding keeps it running after this activity unbinds in onStop.
   // The first call binds and lets audioConnection refresh the seek bar. Later calls find the
   // binding already live, and onServiceConnected will not fire again, so they refresh the bar
   // here instead.
   private void startAudioService(Intent serviceIntent)
   {
      startService(serviceIntent);

      if (!audioServiceBound)
      {
         audioBindRequested = true;
         bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         updateSeekBar();
      }
   }
   
   // Adds an entry only if its id is absent, so calling it twice for the same id, or on a menu
   // that already holds the entry, never produces a duplicate.
   private static void addMenuItem(ContextMenu menu, int id, int resourceId)
   {
      MenuItem item = menu.findItem(id);
      if (item == null)
      {
         menu.add(0, id, 0, resourceId);
      }
   }

   // STOPPED and READY blank the text; every other state shows its own label from
   // CacheState.getLabel.
   private void showStatus(CacheState status)
   {
      if (statusText == null)
      {
         statusText = (TextView)findViewById(R.id.status_text);
      }
      if (statusText != null)
      {
         if ((status != CacheState.STOPPED) && (status != CacheState.READY))
         {
            statusText.setText(status.getLabel(this));
         }
         else
         {
            statusText.setText("");
         }
      }
   }

   // The bar shows only while progress is below max. At 512 of 1024 it is visible and half full;
   // at 1024 of 1024, or at 0 of 0, it is hidden.
   private void showDownloadProgress(int progress, int max)
   {
      if (downloadProgress == null)
      {
         downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
      }
      if (downloadProgress != null)
      {
         downloadProgress.setMax(max);
         downloadProgress.setProgress(progress);
         downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
      }
   }
   
   // Does nothing unless trackIndex is valid for the playlist. If the service is bound, it first
   // receives this playlist and is made active, so the TRACK_INDEX in the PLAY intent refers to
   // the list the service now holds.
   private void playTrack(PlayerType playerType)
   {
      if ((playlist != null) && playlist.isValidIndex(trackIndex))
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
         }
         
         AudioItem currentItem = playlist.getItem(trackIndex);
         if (currentItem != null)
         {
            // Local and external items and live items skip all cache checks and always play.
            // Items that are neither live nor downloadable do nothing.
            if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.isLiveStream())
            {
               Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
               playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
               
               // newMaxTime holds the seek bar's current progress in milliseconds. It goes into
               // SEEK_TO so playback starts there, and into the cache through setLevel so the
               // position is kept even if playback stops before the service reports one.
               int newMaxTime = getSeekProgress();
               playIntent.putExtra("com.callara.extra.SEEK_TO", newMaxTime);
               if (audioCacheService != null)
               {
                  audioCacheService.setLevel(currentItem.uri, newMaxTime);
               }
               
               showStatus(CacheState.PLAYING);
               startAudioService(playIntent);
            }
            else if (!currentItem.isLiveStream())
            {
               // Remote items need the cache service; without it the user gets
               // error_unable_to_access_cache and nothing plays. With it, three cases are checked
               // in order: a downloaded file plays from the cache, STREAM mode streams, and
               // otherwise a download is queued if the file's cache state allows one.
               if (currentItem.isRemote())
               {
                  if (audioCacheService != null)
                  {
                     if (audioCacheService.isDownloaded(currentItem.uri))
                     {
                        // File is already downloaded - play from cache
                        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        
                        int newMaxTime = getSeekProgress();
                        playIntent.putExtra("com.callara.extra.SEEK_TO", newMaxTime);
                        audioCacheService.setLevel(currentItem.uri, newMaxTime);

                        CacheState status;
                        // The label reads STREAMING only when the service is already streaming
                        // this same file, so a track that was downloaded during streaming is not
                        // labelled as playing from the cache.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        {
                           status = CacheState.STREAMING;
                        }
                        else
                        {
                           status = CacheState.PLAYING;
                        }
                        showStatus(status);
                        startAudioService(playIntent);
                     }
                     else if (playerType == PlayerType.STREAM)
                     {
                        // File is not in cache and user wants to stream
                        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        
                        int newMaxTime = getSeekProgress();
                        playIntent.putExtra("com.callara.extra.SEEK_TO", newMaxTime);
                        audioCacheService.setLevel(currentItem.uri, newMaxTime);

                        CacheState status;
                        // Mirror of the case above: if the service is already on this file and
                        // plays a cached copy, the label is PLAYING rather than STREAMING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
                        {
                           status = CacheState.PLAYING;
                        }
                        else
                        {
                           status = CacheState.STREAMING;
                        }
                        showStatus(status);
                        startAudioService(playIntent);
                     }
                     else if (isDownloadable(currentItem.uri))
                     {
                        // Queue a download
                        String uri = currentItem.uri;
                        if ((uri != null) && (uri.length() > 0))
                        {
                           // A download needs external storage. The seek position is saved before
                           // the request so the track can resume there later, and if download(uri,
                           // true) reports failure a toast tells the user.
                           if (StorageUtils.isExternalStorageAvailable())
                           {
                              audioCacheService.setLevel(currentItem.uri, getSeekProgress());
                              if (!audioCacheService.download(uri, true))
                              {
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
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
      }
   }

   // Exactly one of play and pause is visible. The whole buttons area switches its click listener
   // to match, so a tap anywhere on it pauses while playing and plays otherwise.
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (buttonsView == null)
      {
         buttonsView = findViewById(R.id.buttons);
      }
      if (buttonsView != null)
      {
         buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
      }
      if (playButton != null)
      {
         playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null)
      {
         pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }
   
   // True when the service is bound and holds the same playlist as this screen, whichever track it
   // is on.
   private boolean isServicePlayingPlaylist()
   {
      return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
   }
   
   // True for any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, such as NONE or
   // CANCELLED. Without a bound cache service it returns false.
   private boolean isDownloadable(String fileName)
   {
      if (audioCacheService != null)
      {
         CacheState status = audioCacheService.getStatus(fileName);
         switch (status)
         {
            case QUEUED:
            case DOWNLOADING:
            case DOWNLOADED:
            case PLAYING:
               return false;
            default:
               return true;
         }
      }
      return false;
   }
   
   // Only DOWNLOADING counts, so a QUEUED file returns false here, unlike isQueuedOrDownloading
   // below.
   private boolean isDownloading(String fileName)
   {
      if (audioCacheService != null)
      {
         CacheState status = audioCacheService.getStatus(fileName);
         return (status == CacheState.DOWNLOADING);
      }
      return false;
   }
   
   // Used to decide whether cancel entries appear in the context menu and in onPrepareOptionsMenu.
   private boolean isQueuedOrDownloading(String fileName)
   {
      if (audioCacheService != null)
      {
         CacheState status = audioCacheService.getStatus(fileName);
         return (status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING);
      }
      return false;
   }

   // An index with no item is ignored, leaving trackIndex and the views unchanged. Otherwise
   // trackIndex is set first, the title, position, date and description are filled in, then
   // status, total time and saved position, then the menu items, and syncWithService runs last so
   // the buttons match the service.
   private void loadTrack(int newTrackNumber)
   {
      if (playlist != null)
      {
         AudioItem track = playlist.getItem(newTrackNumber);
         if (track != null)
         {
            trackIndex = newTrackNumber;
            String title = track.title;
            String description = track.description;
            String date = track.date;
            String displayDate = "";
            // A parsable date becomes an abbreviated relative span measured from the current time,
            // counted in minutes or larger units; an unparsable date is shown as the raw string; a
            // null or empty one leaves displayDate empty and hides the date view.
            if ((date != null) && (date.length() > 0))
            {
               Date parsedDate = DateParser.parse(date);
               Date today = new Date();
               if (parsedDate != null)
               {
                  displayDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               }
               else
               {
                  displayDate = date;
               }
            }

            TextView titleText = (TextView)findViewById(R.id.title_text);
            if (titleText != null)
            {
               titleText.setText(title);
            }
            
            TextView trackText = (TextView)findViewById(R.id.track_text);
            if ((trackIndex != -1) && (playlist != null))
            {
               // x_of_y receives a one-based position: trackIndex 0 in a 12-item playlist is
               // passed as 1 and 12.
               String positionText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
               if (trackText != null)
               {
                  trackText.setText(positionText);
                  trackText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (trackText != null)
               {
                  trackText.setVisibility(View.GONE);
               }
            }

            TextView dateText = (TextView)findViewById(R.id.date_text);
            if ((displayDate != null) && (displayDate.length() > 0))
            {
               if (dateText != null)
               {
                  dateText.setText(displayDate);
                  dateText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (dateText != null)
               {
                  dateText.setVisibility(View.GONE);
               }
            }
            
            TextView descriptionText = (TextView)findViewById(R.id.description_text);
            if (descriptionText != null)
            {
               // A null description falls back to the no_description string; an empty description
               // is shown as it is.
               if (description == null)
               {
                  description = getString(R.string.no_description);
               }
               descriptionText.setText(description);
            }

            TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistName = (TextView)findViewById(R.id.artist_text);

            String artists = "";
            if (artists.length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistName != null)
               {
                  artistName.setText(artists);
                  artistName.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistName != null)
               {
                  artistName.setVisibility(View.GONE);
               }
            }
            
            // The status is shown first, then the download bar is hidden unless the cache reports
            // this file as DOWNLOADING, so a bar left over from another episode does not stay
            // visible.
            updateStatus(track.uri);
            if (getCacheStatus(track.uri) != CacheState.DOWNLOADING)
            {
               hideDownloadProgress();
            }
            
            // track.duration is in seconds, since it goes through formatSeconds, while the seek
            // bar works in milliseconds, so a 90-second item gives a max of 90000. A zero or
            // negative duration leaves the previous max and total text in place.
            if (track.duration > 0)
            {
               setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
               if (getSeekBar() != null)
               {
                  seekBar.setMax(track.duration * 1000);
               }
            }
            // Restored after the maximum is set, so the position is not clamped to the old one.
            restoreSeekProgress(track.uri);
            
            // These three read trackIndex and must run after it has been set at the top of this
            // method.
            updateGoToTrackItem();
            updateMenuItems();
            syncWithService();
            
            getActivityTitleForAnalytics();
            String activityTitle = "Podcast (" + ResourceLookup.getName(this, categoryId) + ")";
         }
      }
   }
   
   // Compares the index on screen with the playlist's own current index; the service is not
   // consulted.
   private boolean isCurrentTrack()
   {
      return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
   }

   // Stricter than isCurrentTrack: the service must be bound, hold the same playlist and be
   // positioned on the index on screen.
   private boolean isPlayingCurrentTrack()
   {
      if (audioService == null)
      {
         return false;
      }
      return ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
   }
   
   // A null or empty name never matches, so when getCurrentFile falls back to the empty string no
   // broadcast is taken as being about this screen.
   private boolean isCurrentFile(String fileName)
   {
      return ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()));
   }
   
   // NONE when the cache service is not bound.
   private CacheState getCacheStatus(String fileName)
   {
      if (audioCacheService != null)
      {
         return audioCacheService.getStatus(fileName);
      }
      return CacheState.NONE;
   }

   // Acts only for the track the service is on. The cache entry is set to PAUSED before the PAUSE
   // intent goes to the service.
   private void pausePlayback()
   {
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)))
      {
         if (audioCacheService != null)
         {
            audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
         }
         
         Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(pauseIntent);
      }
   }
   
   // The seek bar's position in milliseconds, or 0 when the bar is not in the layout.
   private int getSeekProgress()
   {
      if (getSeekBar() != null)
      {
         return seekBar.getProgress();
      }
      return 0;
   }

   private void setStatusText(String newStatus)
   {
      if (statusText == null)
      {
         statusText = (TextView)findViewById(R.id.status_text);
      }
      if (statusText != null)
      {
         statusText.setText(newStatus);
      }
   }
   
   // The uri of the item on screen, or the empty string when there is no playlist or trackIndex
   // has no item; broadcasts and cache calls use this uri as the file key.
   private String getCurrentFile()
   {
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null)
         {
            return item.uri;
         }
      }
      return "";
   }
   
   // Leaves the status text untouched when no cache service is bound.
   private void updateStatus(String fileName)
   {
      if (audioCacheService != null)
      {
         CacheState status = audioCacheService.getStatus(fileName);
         showStatus(status);
      }
   }

   private void hideDownloadProgress()
   {
      if (downloadProgress == null)
      {
         downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
      }
      if (downloadProgress != null)
      {
         downloadProgress.setVisibility(View.GONE);
      }
   }

   // Shows the cache's stored position for the file, or 0:00 when none above zero is stored; with
   // no cache service bound nothing changes.
   private void restoreSeekProgress(String fileName)
   {
      if (audioCacheService != null)
      {
         int currentPosition = audioCacheService.getPosition(fileName);
         if (currentPosition > 0)
         {
            if (getSeekBar() != null)
            {
               seekBar.setProgress(currentPosition);
               setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
            }
         }
         else if (getSeekBar() != null)
         {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
         }
      }
   }

   // The item shows when the service is playing this playlist but the screen is on a different
   // track than the playlist's current one. The menu is invalidated only when the visibility
   // actually changes.
   private void updateGoToTrackItem()
   {
      if (goToTrackItem != null)
      {
         boolean originalVisibility = goToTrackItem.isVisible();

         // trackIndex -1 keeps the item hidden even when the service holds this playlist.
         boolean servicePlaying = (audioService != null) && (trackIndex != -1) && isServicePlayingPlaylist();
         boolean currentTrack = isCurrentTrack();

         boolean newVisibility = servicePlaying && !currentTrack;
         if (originalVisibility != newVisibility)
         {
            goToTrackItem.setVisible(newVisibility);
            supportInvalidateOptionsMenu();
         }
      }
   }
   
   private void setTotalTimeText(String totalTime)
   {
      if (timeTotalText == null)
      {
         timeTotalText = (TextView)findViewById(R.id.time_total);
      }
      if (timeTotalText != null)
      {
         timeTotalText.setText(totalTime);
      }
   }
   
   // Computes visibility for the download, cancel and delete entries and rebuilds the menu only
   // when one of them changes. Here downloadable means remote and not yet in the cache; each entry
   // then adds its own cache-state test. Without a cache service or playlist all three are hidden.
   // A rebuild runs onPrepareOptionsMenu, which applies its own rules, including downloadEnabled.
   private void updateMenuItems()
   {
      boolean invalidate = false;

      if ((audioCacheService != null) && (playlist != null))
      {
         String fileName = getCurrentFile();
         boolean downloadable = false;
         AudioItem item = playlist.getItem(trackIndex);
         // Download entries show only for downloadable items not yet in the cache; delete shows
         // for remote items already in the cache.
         if ((item != null) && (item.isRemote()))
         {
            if (!audioCacheService.isDownloaded(fileName))
            {
               downloadable = true;
            }
         }
         
         if (downloadItem != null)
         {
            boolean originalVisibility = downloadItem.isVisible();
            boolean newVisibility = downloadable && isDownloadable(fileName);
            if (originalVisibility != newVisibility)
            {
               downloadItem.setVisible(newVisibility);
               invalidate = true;
            }
         }
         if (cancelDownloadItem != null)
         {
            boolean originalVisibility = cancelDownloadItem.isVisible();
            boolean newVisibility = downloadable && isDownloading(fileName);
            if (originalVisibility != newVisibility)
            {
               cancelDownloadItem.setVisible(newVisibility);
               invalidate = true;
            }
         }
         if (deleteItem != null)
         {
            boolean originalVisibility = deleteItem.isVisible();
            // Delete needs a remote item that is already in the cache, which is the opposite of
            // downloadable.
            boolean newVisibility = (item != null) && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
            if (originalVisibility != newVisibility)
            {
               deleteItem.setVisible(newVisibility);
               invalidate = true;
            }
         }
      }
      else
      {
         if ((downloadItem != null) && downloadItem.isVisible())
         {
            downloadItem.setVisible(false);
            invalidate = true;
         }
         if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
         {
            cancelDownloadItem.setVisible(false);
            invalidate = true;
         }
         if ((deleteItem != null)&& deleteItem.isVisible())
         {
            deleteItem.setVisible(false);
            invalidate = true;
         }
      }

      if (invalidate)
      {
         supportInvalidateOptionsMenu();
      }
   }
   
   private void setCurrentTimeText(String currentTime)
   {
      if (timeCurrentText == null)
      {
         timeCurrentText = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentText != null)
      {
         timeCurrentText.setText(currentTime);
      }
   }
   
   // Matches the controls to the service. If the service is on another track, the screen shows the
   // play button and a steady time. Otherwise each playback state has its own steps: Playing
   // refreshes the bar and blinks, Paused stops blinking, Stopped resets and then restores the
   // saved position, and Preparing blinks and shows buffering for a remote item not yet
   // downloaded. Without a service nothing happens.
   private void syncWithService()
   {
      if ((audioService != null) && !isPlayingCurrentTrack())
      {
         updatePlayPauseButtons(false);
         stopBlink();
      }
      else if (audioService != null)
      {
         updatePlayPauseButtons(audioService.isPlaying());
         PlaybackState playbackState = audioService.getPlaybackState();

         if (playbackState == PlaybackState.Playing)
         {
            updateSeekBar();
            startBlink();
            showStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
         }
         else if (playbackState == PlaybackState.Paused)
         {
            stopBlink();
            showStatus(CacheState.PAUSED);
            
         }
         else if (playbackState == PlaybackState.Stopped)
         {
            // Resetting first and restoring second means a stored cache position wins over zero;
            // without one the bar ends at 0:00.
            resetSeekBar();
            restoreSeekProgress(getCurrentFile());
            startBlink();
            showStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
         }
         else if (playbackState == PlaybackState.Preparing)
         {
            startBlink();
            if (playlist != null)
            {
               AudioItem currentItem = playlist.getItem(trackIndex);
               if ((currentItem != null) && currentItem.isRemote())
               {
                  if ((audioCacheService == null) || !audioCacheService.isDownloaded(currentItem.uri))
                  {
                     setStatusText(getString(R.string.buffering));
                  }
               }
            }
         }
      }
   }
   
   // Moves the bar and the current-time text to zero, finding the bar first if needed.
   private void resetSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }
   
   // Always looks the bar up again. When the service is prepared and on this track, the max,
   // position and total time come from the service, and while it plays progressUpdater is
   // scheduled after one second. Otherwise the position comes from the cache, or zero. The change
   // listener is attached again on every call.
   private void updateSeekBar()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if ((seekBar != null) && (audioService != null))
      {
         boolean isCurrentSong = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);

         if (audioService.isPrepared() && isCurrentSong)
         {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getCurrentPosition();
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
            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
         else
         {
            AudioItem currentItem = null;
            if (playlist != null)
            {
               currentItem = playlist.getItem(trackIndex);
            }
            if ((audioCacheService != null) && (currentItem != null))
            {
               int position = audioCacheService.getPosition(currentItem.uri);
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
            else
            {
               seekBar.setProgress(0);
            }
         }
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onStartTrackingTouch(SeekBar seek) {}

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
            {
               // Only drags by the user count. A seek reaches the service only if it is on this
               // track; the time text and the cached position update either way, so a drag on an
               // idle track sets where the next play starts, because playTrack reads the bar.
               if (fromUser && (audioService != null))
               {
                  boolean isCurrentSong = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                  if (isCurrentSong)
                  {
                     audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.formatTime(progress));
                  if (audioCacheService != null)
                  {
                     audioCacheService.setLevel(getCurrentFile(), progress);
                  }
               }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {}
         });

         // isCurrentSong is the value computed above, so the pause button shows only while the
         // service plays this track.
         updatePlayPauseButtons(audioService.isPlaying() && isCurrentSong);
      }
   }

   // Runs once per second while the service plays: for this track it copies the position into the
   // bar and the time text. When playback is paused it updates once and does not reschedule, so
   // the loop ends until updateSeekBar starts it again.
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         if ((seekBar != null) && (audioService != null))
         {
            if (audioService.isPlaying() || audioService.isPaused())
            {
               // Update the progress bar
               boolean isCurrentSong = (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
               if (isCurrentSong)
               {
                  int position = audioService.getCurrentPosition();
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

               // Come back for more
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   // Runs when AudioService binds. The binder holds a reference that may already be empty, in
   // which case the connection is ignored and audioServiceBound stays false.
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceReference.get();
         if (audioService == null)
         {
            return;
         }

         audioServiceBound = true;
         updateSeekBar();

         // Reconciles playlists. An empty service receives ours; an equal playlist replaces ours
         // with the service's instance so both share index and state; a different playlist is
         // replaced only when the service is not Preparing, Playing or Paused, so playback started
         // from another screen is not cut off.
         if (playlist != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }
            else
            {
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  playlist = servicePlaylist;
               }
               else if ((servicePlaylist.playbackState != PlaybackState.Preparing) && (servicePlaylist.playbackState != PlaybackState.Playing) && (servicePlaylist.playbackState != PlaybackState.Paused))
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
            }

            supportInvalidateOptionsMenu();

            if (audioService != null)
            {
               // When the service is paused on the same item as the one on screen, the time text
               // stops blinking.
               if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused))
               {
                  AudioItem playlistItem = playlist.getCurrentItem();
                  if ((playlistItem != null) && playlistItem.isSameAs(audioService.getCurrentItem()))
                  {
                     stopBlink();
                  }
               }
            }
         }
         else
         {
            // With no playlist of its own, the screen adopts the service's playlist if it is
            // non-empty, belongs to player type 2 and names this class, either in full or through
            // classNameFragment, and then shows its current track.
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
            {
               String serviceClassName = Podcast38374_Episode.this.getClass().getName();
               if (serviceClassName.equals(servicePlaylist.activityClassName) || serviceClassName.contains(servicePlaylist.classNameFragment))
               {
                  playlist = servicePlaylist;
                  loadTrack(playlist.getCurrentIndex());
               }
            }
         }
      }

      // Called when the service process goes away; onStop clears the same fields on the normal
      // path.
      public void onServiceDisconnected(ComponentName className)
      {
         audioServiceBound = false;
         audioService = null;
      }
   };
   
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Names the cache files before loading, then brings status, saved position and menu items up
      // to date for the track on screen. The saved position is skipped when the service is on this
      // track, so it does not overwrite the live position.
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         audioCacheService = (AudioCacheService)binder.serviceReference.get();
         cacheBound = true;

         if (audioCacheService != null)
         {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast38374_cache.dat");
            if (playlist != null)
            {
               AudioItem newItem = playlist.getItem(trackIndex);
               if (newItem != null)
               {
                  updateStatus(newItem.uri);
                  boolean isPlayingFile = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
                  if (!isPlayingFile)
                  {
                     restoreSeekProgress(newItem.uri);
                  }
               }
               updateMenuItems();
            }
         }
      }

      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         audioCacheService = null;
      }
   };
   
   // A single shared instance; updatePlayPauseButtons also assigns it to the buttons area.
   private PlayClickListener playClickListener = new PlayClickListener();

   final class PlayClickListener implements View.OnClickListener
   {
      public void onClick(View v)
      {
         // playMode comes from preferences, so the plain play button either streams or queues a
         // download for a remote item that is not yet cached, depending on that setting.
         playTrack(playMode);
         String activityTitle = getActivityTitleForAnalytics();
      }
   }
   
   private PauseClickListener pauseClickListener = new PauseClickListener();

   final class PauseClickListener implements View.OnClickListener
   {
      public void onClick(View v)
      {
         pausePlayback();
      }
   }

   // Each tick flips the current-time text between visible and invisible. blinkVisible starts
   // false, so the first tick hides it. Nothing happens until setCurrentTimeText has found
   // timeCurrentText.
   private BlinkTimer blinker = new BlinkTimer(
         new Runnable()
         {
            public void run()
            {
               if (timeCurrentText != null)
               {
                  timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                  blinkVisible = !blinkVisible;
               }
            }
         }
   );

   private boolean blinkVisible;

   // Stopping also forces the time text visible, so it never stays hidden partway through a blink.
   private void stopBlink()
   {
      if (blinker != null)
      {
         blinker.stop();
      }
      if (timeCurrentText != null)
      {
         timeCurrentText.setVisibility(View.VISIBLE);
      }
   }

   // Needs timeCurrentText to have been found already; otherwise blinking does not start.
   private void startBlink()
   {
      if ((blinker != null) && (timeCurrentText != null))
      {
         blinker.start();
         timeCurrentText.setVisibility(View.VISIBLE);
      }
   }

   // Handles the five playback broadcasts registered in onStart.
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.callara.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.callara.extra.STATE");
            int serviceType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
            boolean isPlayingThisItem = false;
            // An event counts for this screen only for player type 2, when the track on screen is
            // the playlist's current one and the broadcast item matches it; any other state change
            // resets this screen to idle.
            if (serviceType == 2)
            {
               if ((playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem()))
               {
                  isPlayingThisItem = true;
               }
            }

            if (isPlayingThisItem)
            {
               // valueOf throws IllegalArgumentException if state is not the name of a
               // PlaybackState constant, and NullPointerException if it is null.
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
               updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

               if (playbackState == AudioService.PlaybackState.Playing)
               {
                  updateSeekBar();
                  startBlink();
                  showStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
               }
               else if (playbackState == AudioService.PlaybackState.Paused)
               {
                  stopBlink();
                  showStatus(CacheState.PAUSED);
               }
               else if (playbackState == AudioService.PlaybackState.Stopped)
               {
                  resetSeekBar();
                  startBlink();
                  showStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
               }
               else if (playbackState == AudioService.PlaybackState.Preparing)
               {
                  startBlink();
                  if (playlist != null)
                  {
                     AudioItem newItem = playlist.getItem(trackIndex);
                     if ((newItem != null) && newItem.isRemote())
                     {
                        if ((audioCacheService == null) || !audioCacheService.isDownloaded(newItem.uri))
                        {
                           setStatusText(getString(R.string.buffering));
                        }
                     }
                  }
               }

               // Parses the same state a second time; only Playing refreshes the go-to-track item.
               AudioService.PlaybackState playing = AudioService.PlaybackState.valueOf(state);
               if (playing == AudioService.PlaybackState.Playing)
               {
                  updateGoToTrackItem();
               }
            }
            else
            {
               resetSeekBar();
               updatePlayPauseButtons(false);
               startBlink();
            }
         }
         else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
         {
            // Positions for other files are ignored. The position is also stored in the cache so
            // it survives a restart.
            String fileName = intent.getStringExtra("com.callara.extra.FILE");
            if (isCurrentFile(fileName))
            {
               int newPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null)
               {
                  seekBar.setProgress(newPosition);
                  setCurrentTimeText(TimeFormatter.formatTime(newPosition));
               }
               if (audioCacheService != null)
               {
                  audioCacheService.setLevel(fileName, newPosition);
               }
            }
         }
         else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Nothing to update
         }
         else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
         {
            // Follows the service to a new track only when the service is playing this playlist
            // and the index differs from the one on screen.
            int newTrack = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
            if ((newTrack != trackIndex) && isServicePlayingPlaylist())
            {
               loadTrack(newTrack);
            }
         }
         else if ("com.callara.broadcast.ERROR".equals(action))
         {
            // The error label is shown only while the audio service is bound.
            if (audioService != null)
            {
               showStatus(CacheState.ERROR);
            }
         }
      }
   }
   
   // Handles download progress, cancel and error events, each only for the file on screen.
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
            if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
            {
               long downloadProgress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
               long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
               // With a known total, the text shows received and total bytes through
               // downloading_x_of_y_bytesize, and both byte counts pass through toProgressValue
               // before reaching the int-based bar. With an unknown total only the received bytes
               // are shown and the bar is left as it is.
               if (totalBytes > 0)
               {
                  String progressMessage = TimeFormatter.formatProgress(context, downloadProgress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                  setStatusText(progressMessage);
                  
                  int currentProgress = TimeFormatter.toProgressValue(downloadProgress);
                  int maxProgress = TimeFormatter.toProgressValue(totalBytes);

                  showDownloadProgress(currentProgress, maxProgress);
               }
               else
               {
                  // Total size unknown
                  String progressMessage = TimeFormatter.formatBytes(context, downloadProgress, context.getString(R.string.downloading_x_bytesize));
                  setStatusText(progressMessage);
               }
               updateMenuItems();
            }
         }
         else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
            if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
            {
               showStatus(CacheState.CANCELLED);
               hideDownloadProgress();
               updateMenuItems();
            }
         }
         else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
            if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
            {
               // A non-empty message is shown through error_message; otherwise the generic ERROR
               // label appears.
               String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
               if ((message != null) && (message.length() > 0))
               {
                  setStatusText(context.getString(R.string.error_message, message));
               }
               else
               {
                  showStatus(CacheState.ERROR);
               }
               hideDownloadProgress();
               updateMenuItems();
            }
         }
      }
   }
   
   // Handles cache events; apart from LOADED, each is applied only when its uri is the file on
   // screen.
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
         {
            String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
            // Either of the two cache file names this screen loads counts as a reload worth
            // refreshing the menu for.
            if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38374_cache.dat")))
            {
               updateMenuItems();
            }
         }
         else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
         {
            String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
            if ((fileName != null) && (fileName.length() > 0))
            {
               if (fileName.equals(getCurrentFile()))
               {
                  updateMenuItems();
               }
            }
         }
         else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
            if ((fileName != null) && (fileName.length() > 0))
            {
               if (fileName.equals(getCurrentFile()))
               {
                  hideDownloadProgress();
                  updateMenuItems();
                  showStatus(CacheState.DOWNLOADED);
                  // If the service is playing or paused on this track, the live position is stored
                  // with the DOWNLOADED state, so playback from the downloaded file can resume
                  // there.
                  if ((audioCacheService != null) && (playlist != null))
                  {
                     // -1 means the service is not on this track. Then only the status is set to
                     // DOWNLOADED and the stored position is left as it was.
                     int position = -1;
                     if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                     {
                        position = audioService.getCurrentPosition();
                     }
                     if (position != -1)
                     {
                        audioCacheService.setLevelWithStatus(fileName, position, CacheState.DOWNLOADED);
                     }
                     else
                     {
                        audioCacheService.setStatus(fileName, CacheState.DOWNLOADED);
                     }
                  }
               }
            }
         }
         else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
         {
            // status_deleted is shown for 4500 ms; then the handler replaces it with the service's
            // playing or paused state, or else the cache state, and refreshes the menu. The toast
            // appears at once.
            final String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
            if ((fileName != null) && (fileName.length() > 0))
            {
               if (fileName.equals(getCurrentFile()))
               {
                  setStatusText(context.getString(R.string.status_deleted));
                  if (handler != null)
                  {
                     handler.postDelayed(new Runnable() 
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
                                 showStatus(audioCacheService.getStatus(getCurrentFile()));
                              }
                           }
                           else if (audioCacheService != null)
                           {
                              showStatus(audioCacheService.getStatus(getCurrentFile()));
                           }
                           updateMenuItems();
                        }
                     }, 4500);
                  }
                  Toast.makeText(Podcast38374_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            }
         }
         else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
         {
            String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
            if ((fileName != null) && (fileName.length() > 0))
            {
               if (fileName.equals(getCurrentFile()))
               {
                  showStatus(CacheState.CANCELLED);
                  updateMenuItems();
               }
            }
         }
         else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
         {
            String fileName = intent.getStringExtra("com.callara.extra.FROM_URI");
            if ((fileName != null) && (fileName.length() > 0))
            {
               if (fileName.equals(getCurrentFile()))
               {
                  String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                  if ((message != null) && (message.length() > 0))
                  {
                     setStatusText(context.getString(R.string.error_message, message));
                  }
                  else
                  {
                     showStatus(CacheState.ERROR);
                  }
                  updateMenuItems();
               }
            }
         }
         else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            String fileName = intent.getStringExtra("com.callara.extra.FILE");
            if ((fileName != null) && (fileName.length() > 0))
            {
               if (fileName.equals(getCurrentFile()))
               {
                  String status = intent.getStringExtra("com.callara.extra.STATUS");
                  if (status != null)
                  {
                     // valueOf throws if the string is not the name of a CacheState constant.
                     CacheState newStatus = CacheState.valueOf(status);
                     showStatus(newStatus);
                     updateMenuItems();
                  }
               }
            }
         }
      }
   }

   // Handles the toolbar menu. Share, rewind, stop, go-to-track and the three download entries
   // each work on the track on screen, except rewind, which works on the playlist's current item.
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handle item selection
      switch (item.getItemId())
      {
         case R.id.preferences:
            Intent settingsActivity = new Intent(this, PodcastPreferences.class);
            startActivity(settingsActivity);
            return true;

         case R.id.share:
            // Shares text through ACTION_SEND; with no playlist the activity title is used.
            String postContent = "";
            String postTitle = getTitle().toString();
            if (playlist != null)
            {
               String trackTitle = "";
               String postAuthor = "";
               String postSubtitle = "";
               String postDate = "";
               
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null)
               {
                  trackTitle = selectedItem.title;
                  postAuthor = selectedItem.artist;
                  postSubtitle = selectedItem.album;
                  postDate = selectedItem.date;
                  boolean showAuthor = false;
                  if ((postAuthor != null) && (postAuthor.length() > 0))
                  {
                     showAuthor = true;
                  }
                  boolean showSubtitle = false;
                  if ((postSubtitle != null) && (postSubtitle.length() > 0))
                  {
                     showSubtitle = true;
                  }
                  boolean showDate = false;
                  if ((postDate != null) && (postDate.length() > 0))
                  {
                     showDate = true;
                  }
                  if (showAuthor || showSubtitle || showDate)
                  {
                     // After the title, any non-empty author, album and date are added inside
                     // brackets. Dates are formatted with FORMAT_SHOW_DATE and abbreviations and
                     // left out if they cannot be parsed.
                     String headerText = trackTitle + " (";
                     if (showAuthor)
                     {
                        headerText += postAuthor;
                        if (showSubtitle)
                        {
                           headerText += ", " + postSubtitle;
                        }
                        if (showDate)
                        {
                           Date date = DateParser.parse(postDate);
                           if (date != null)
                           {
                              headerText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     else if (showSubtitle)
                     {
                        headerText += postSubtitle;
                        if (showDate)
                        {
                           Date date = DateParser.parse(postDate);
                           if (date != null)
                           {
                              headerText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     }
                     if (showDate)
                     {
                        Date date = DateParser.parse(postDate);
                        if (date != null)
                        {
                           headerText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     headerText += ")";
                     trackTitle = headerText;
                  }
                  // postContent is the title followed by the item's uri. When trackIndex has no
                  // item it stays empty, and that empty string replaces the activity title.
                  postContent = trackTitle + " ";
                  postContent += selectedItem.uri;
               }
               postTitle = postContent;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, postTitle));
            startActivity(shareIntent);
            return true;

         case R.id.rewind:
            // Rewind seeks the service to 0 and zeroes the cached position of the playlist's
            // current item, which may differ from the item on screen; the bar moves only if the
            // track on screen is the one playing.
            if (isServicePlayingPlaylist())
            {
               audioService.seekTo(0);
               if (audioCacheService != null)
               {
                  if (playlist != null)
                  {
                     AudioItem newItem = playlist.getCurrentItem();
                     if (newItem != null)
                     {
                        audioCacheService.setLevel(newItem.uri, 0);
                     }
                  }
               }
               if (getSeekBar() != null)
               {
                  if (isPlayingCurrentTrack())
                  {
                     seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                  }
               }
            }
            return true;

         case R.id.stop:
            // Stop is sent only when the service holds this playlist, so another screen's playback
            // is left alone.
            if (isServicePlayingPlaylist())
            {
               Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(stopIntent);
            }
            return true;
            
         case R.id.goto_current_track:
            // -1 means no message; otherwise a toast explains why no jump happened.
            int messageCode = -1;
            if (playlist != null)
            {
               int currentIndex = playlist.getCurrentIndex();
               if (currentIndex != -1)
               {
                  loadTrack(currentIndex);
               }
               else
               {
                  messageCode = R.string.no_current_track;
               }
            }
            else
            {
               messageCode = R.string.error_no_playlist;
            }
            if (messageCode != -1)
            {
               Toast.makeText(this, messageCode, Toast.LENGTH_LONG).show();
            }
            return true;
            
         case R.id.download:
            // A bound cache service is called directly; otherwise a DOWNLOAD intent starts the
            // service with the uri and AUTOPLAY false.
            if (audioCacheService != null)
            {
               audioCacheService.download(getCurrentFile(), false);
            }
            else
            {
               Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
               downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
               startService(downloadIntent);
            }
            return true;

         case R.id.cancel_download:
            // Cancelling needs the bound service; without it the entry does nothing.
            if (audioCacheService != null)
            {
               audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;

         case R.id.delete:
            if (audioCacheService != null)
            {
               audioCacheService.deleteDownload(getCurrentFile());
            }
            else
            {
               // Without a bound cache service, a DELETE intent starts the service with the uri of
               // the file on screen.
               Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
               startService(deleteIntent);
            }
            return true;

         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Ids 11 to 19 are the entries that onCreateContextMenu adds through addMenuItem.
      switch (item.getItemId())
      {
         case 15: // Play
            playTrack(playMode);
            getActivityTitleForAnalytics();
            return true;

         case 14: // Stream
            // Stream forces STREAM regardless of playMode.
            playTrack(PlayerType.STREAM);
            getActivityTitleForAnalytics();
            return true;

         case 16: // Pause
            if (isPlayingCurrentTrack())
            {
               pausePlayback();
            }
            return true;

         case 17: // Stop
            if (isServicePlayingPlaylist())
            {
               Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(stopIntent);
            }
            return true;

         case 18: // Rewind
            if (isServicePlayingPlaylist())
            {
               audioService.seekTo(0);
               if (audioCacheService != null)
               {
                  if (playlist != null)
                  {
                     AudioItem newItem = playlist.getCurrentItem();
                     if (newItem != null)
                     {
                        audioCacheService.setLevel(newItem.uri, 0);
                     }
                  }
               }
               if (getSeekBar() != null)
               {
                  if (isPlayingCurrentTrack())
                  {
                     seekBar.setProgress(0);
                     setCurrentTimeText("0:00");
                  }
               }
            }
            return true;

         case 11: // Download and Play
            if (playlist != null)
            {
               AudioItem playlistItem = playlist.getItem(trackIndex);
               if (playlistItem != null)
               {
                  // Android treats PendingIntents with equal intents and an equal request code as
                  // the same, so a request code from IdGenerator.nextId keeps this autoplay intent
                  // apart from earlier ones. It travels with the download request either way,
                  // directly or as an extra.
                  int playIntentCode = IdGenerator.nextId();
                  PendingIntent autoplayIntent = Podcast38374.createPlayPendingIntent(Podcast38374_Episode.this, playlist, trackIndex, playlistItem.title, playIntentCode);
                  
                  if (audioCacheService != null)
                  {
                     audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                     downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
                     startService(downloadIntent);
                  }
                  getActivityTitleForAnalytics();
               }
            }
            return true;

         case 12: // Download
            if (audioCacheService != null)
            {
               audioCacheService.download(getCurrentFile(), false);
            }
            else
            {
               Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
               downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
               startService(downloadIntent);
            }
            return true;

         case 13: // Cancel Download
            if (audioCacheService != null)
            {
               audioCacheService.cancelDownload(getCurrentFile());
            }
            return true;

         case 19: // Delete downloaded file
            if (audioCacheService != null)
            {
               audioCacheService.deleteDownload(getCurrentFile());
            }
            else
            {
               Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
               startService(deleteIntent);
            }
            return true;

         default:
            return super.onContextItemSelected(item);
      }
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);
      if (menu == null)
      {
         return;
      }
      menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Entries are built only when a cache service and a playlist are present. A remote item that
      // is not yet cached gets download, cancel, stream, pause and stop as its states allow; other
      // items get play, pause and stop; rewind and delete are considered for every item.
      if ((audioCacheService != null) && (playlist != null))
      {
         AudioItem playlistItem = playlist.getItem(trackIndex);
         if ((playlistItem != null) && playlistItem.isRemote())
         {
            if (!audioCacheService.isDownloaded(getCurrentFile()))
            {
               // Download and Download-and-play also need isDownloadable, so a file that is
               // queued, downloading, downloaded or playing does not offer them twice.
               if (downloadEnabled)
               {
                  if (isDownloadable(getCurrentFile()))
                  {
                     addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                     addMenuItem(menu, 12, R.string.audio_context_menu_download);
                  }
               }
               if (isQueuedOrDownloading(getCurrentFile()))
               {
                  addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
               }

               String fileName = getCurrentFile();
               // Streaming is offered unless the file is already STREAMING, DOWNLOADING,
               // DOWNLOADED, PLAYING or PAUSED.
               boolean streamable = true;
               if (audioCacheService != null)
               {
                  CacheState status = audioCacheService.getStatus(fileName);
                  if ((status == CacheState.STREAMING) || (status == CacheState.DOWNLOADING) || (status == CacheState.DOWNLOADED) || (status == CacheState.PLAYING) || (status == CacheState.PAUSED))
                  {
                     streamable = false;
                  }
               }
               if (streamable)
               {
                  addMenuItem(menu, 14, R.string.audio_context_menu_stream);
               }
               if (isPlayingCurrentTrack() && audioService.isPlaying())
               {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }
               if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
               {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }
            else
            {
               // The file is in the media cache
               if (audioService == null)
               {
                  // No service
                  if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                  {
                     // With no service, isPlayingCurrentTrack returns false, so the condition
                     // short-circuits and Play is always added here.
                     addMenuItem(menu, 15, R.string.audio_context_menu_play);
                  }
               }
               else
               {
                  // Have a service, show normal menu items

                  if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                  {
                     addMenuItem(menu, 15, R.string.audio_context_menu_play);
                  }
                  if (isPlayingCurrentTrack() && audioService.isPlaying())
                  {
                     addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                  }
                  // Stop appears while this track is playing or paused; pause only while it is
                  // playing.
                  if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                  {
                     addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                  }
               }
            }
         }
         else
         {
            // Not downloadable
            if (audioService == null)
            {
               // No service
               if (!isPlayingCurrentTrack() || !audioService.isPlaying())
               {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
            }
            else
            {
               // Have a service, show normal menu items

               if (!isPlayingCurrentTrack() || !audioService.isPlaying())
               {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
               if (isPlayingCurrentTrack() && audioService.isPlaying())
               {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }
               if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
               {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }
         }

         // Rewind appears only when the bar is past 0. seekBar is null after onStop until the next
         // lookup, which also leaves the entry out.
         if ((seekBar != null) && (seekBar.getProgress() > 0))
         {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
         }

         // Delete appears whenever the file is in the cache, whichever branch ran above.
         if (audioCacheService.isDownloaded(getCurrentFile()))
         {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
         }
      }
   }

   // -----[ EVENT HANDLERS ]-----
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the menu; this adds items to the action bar if it's present.
      MenuInflater inflater = getMenuInflater();
      // The item references kept here are what updateMenuItems, updateGoToTrackItem and
      // onPrepareOptionsMenu change later.
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      goToTrackItem = menu.findItem(R.id.goto_current_track);

      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      if (showShareOption)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Runs on every menu rebuild and overrides what updateMenuItems and updateGoToTrackItem set.
      // Go-to-track shows when the service holds this playlist and its current index is set and
      // differs from trackIndex; the three download entries also need downloadEnabled, and
      // otherwise all three are hidden.
      if (goToTrackItem != null)
      {
         boolean trackVisible = false;
         if ((playlist != null) && (audioService != null))
         {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            if (samePlaylist && (currentIndex != -1) && (currentIndex != trackIndex))
            {
               trackVisible = true;
            }
         }
         goToTrackItem.setVisible(trackVisible);
      }
      
      if (downloadEnabled && (audioCacheService != null) && (playlist != null))
      {
         String fileName = getCurrentFile();
         boolean downloadable = false;
         AudioItem playlistItem = playlist.getItem(trackIndex);
         if ((playlistItem != null) && playlistItem.isRemote())
         {
            if (!audioCacheService.isDownloaded(fileName))
            {
               downloadable = true;
            }
         }
         if (downloadItem != null)
         {
            boolean trackVisible = downloadable && isDownloadable(fileName);
            downloadItem.setVisible(trackVisible);
         }
         if (cancelDownloadItem != null)
         {
            boolean trackVisible = downloadable && isQueuedOrDownloading(fileName);
            cancelDownloadItem.setVisible(trackVisible);
         }
         if (deleteItem != null)
         {
            boolean trackVisible = (playlistItem != null) && playlistItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
            deleteItem.setVisible(trackVisible);
         }
      }
      else
      {
         if (downloadItem != null)
         {
            downloadItem.setVisible(false);
         }
         if (cancelDownloadItem != null)
         {
            cancelDownloadItem.setVisible(false);
         }
         if (deleteItem != null)
         {
            deleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
	   super.onRestoreInstanceState(savedInstanceState);
   }

   // -----[ OVERRIDES ]-----
   @Override
   public void onBackPressed()
   {
      finish();
      super.onBackPressed();
   }

   // Stops the blink timer when the activity is destroyed so its ticks end with it.
   @Override
   public void onDestroy()
   {
      // Call the base class implementation
      super.onDestroy();
      if (blinker != null)
      {
         blinker.stop();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Call the base class implementation
      super.onCreate(savedInstanceState);
      
      // Must be set before onStart, which registers the receivers through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast38374_activity_title);

      // The controls layout lives in a stub. NO_ID keeps the inflated root's own id instead of
      // giving it the stub's id, and a null result hides the stub.
      ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (musicControlsStub != null)
      {
         musicControlsStub.setLayoutResource(R.layout.episode_controls);
         musicControlsStub.setInflatedId(View.NO_ID);
         View musicControlsView = musicControlsStub.inflate();
         if (musicControlsView == null)
         {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // A long press on play, pause or the buttons area opens the context menu that
      // onCreateContextMenu builds.
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(playClickListener);
         registerForContextMenu(playButton);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(pauseClickListener);
         registerForContextMenu(pauseButton);
      }
      if (buttonsView == null)
      {
         buttonsView = findViewById(R.id.buttons);
      }
      if (buttonsView != null)
      {
         registerForContextMenu(buttonsView);
      }

      if (categoryId == -1)
      {
         categoryId = ResourceLookup.getId(this, "com.callara.Podcast38374");
      }

      // Only the index is taken from the bundle; onStart loads the track from the restored index
      // once it has a playlist.
      if (savedInstanceState != null)
      {
         trackIndex = savedInstanceState.getInt(SAVED_TRACK_INDEX);
         if ((playlist != null) && (trackIndex != -1))
         {
            loadTrack(trackIndex);
         }
      }

      if ((playlist != null) && (trackIndex == -1))
      {
         Intent intent = getIntent();
         if (intent != null)
         {
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast38374_PlaylistManager.getCurrentPlaylist();
            loadTrack(newTrackIndex);
         }
      }

      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, contentAdLayout);
      
      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // -1 takes the icon colour from the theme until onToolbarSwatchReady supplies one.
      setToolbarColor(-1);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, contentAdLayout);
   }

   @Override
   protected void onToolbarSwatchReady(int headerColor, int textColor)
   {
      // -1 means no header colour, so the backgrounds stay as they are. The text colour is applied
      // in either case, and -1 there also falls back to the theme.
      if (headerColor != -1)
      {
         toolbarColor = headerColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
         LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
         if (header != null)
         {
            header.setBackgroundColor(toolbarColor);
         }
      }
      setToolbarColor(textColor);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   
   // Reuses this instance for a new episode: the playlist is refreshed from the manager when it
   // has one, and the track changes only when TRACK_INDEX is present.
   @Override
   public void onNewIntent(Intent intent)
   {
      if (intent != null)
      {
         setIntent(intent);

         Playlist newPlaylist = Podcast38374_PlaylistManager.getCurrentPlaylist();
         if (newPlaylist != null)
         {
            playlist = newPlaylist;
         }
         int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (newTrackIndex != -1)
         {
            loadTrack(newTrackIndex);
         }
      }
   }

   // Only trackIndex is saved; the playlist is fetched again from Podcast38374_PlaylistManager in
   // onStart.
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      // Call the base class implementation first
      super.onSaveInstanceState(savedInstanceState);

      // Save our own state now
      savedInstanceState.putInt(SAVED_TRACK_INDEX, trackIndex);
   }

   @Override
   public void onPause()
   {
      // Call the base class implementation
      super.onPause();
   }

   @Override
   public void onResume()
   {
      // Call the base class implementation
      super.onResume();
   }

   @Override
   public void onStart()
   {
      // Call the base class implementation
      super.onStart();
      // A trackIndex kept from before, such as one restored from the bundle, wins over the
      // intent's TRACK_INDEX.
      if (playlist == null)
      {
         playlist = Podcast38374_PlaylistManager.getCurrentPlaylist();
      }
      if (playlist != null)
      {
         int newTrackIndex = -1;
         if (trackIndex != -1)
         {
            newTrackIndex = trackIndex;
            loadTrack(newTrackIndex);
         }
         else
         {
            Intent intent = getIntent();
            if (intent != null)
            {
               newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
               if (newTrackIndex != -1)
               {
                  loadTrack(newTrackIndex);
               }
            }
         }
      }

      // Read on every start so a change made on the preferences screen takes effect on return.
      playMode = PodcastPreferences.getDefaultPlayMode(this);

      // The audio service is only bound here, and BIND_AUTO_CREATE creates it; startService
      // happens later, when play, pause or stop sends an intent. The cache service is both started
      // and bound, with BIND_IMPORTANT. If the cache is already bound, its files are reloaded
      // instead.
      if (!audioServiceBound && !audioBindRequested)
      {
         audioBindRequested = true;
         Intent startIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
         startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheBindRequested)
      {
         cacheBindRequested = true;
         Intent startIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(startIntent);
         bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else
      {
         if (cacheBound && (audioCacheService != null))
         {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast38374_cache.dat");
         }
      }

      // Registered on every start because onStop unregisters them; each filter lists the actions
      // its receiver tests.
      if (audioReceiver == null)
      {
         IntentFilter audioFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.callara.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
         }
      }

      if (downloaderReceiver == null)
      {
         IntentFilter downloaderFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
         downloaderFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
         downloaderFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
         downloaderFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
         downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
         {
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
         }
      }
      
      if (audioCacheReceiver == null)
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
         audioCacheReceiver = new AudioCacheServiceReceiver();
         if (audioCacheReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
         }
      }

      // Draws the seek bar from whatever service state is known so far; the connection callbacks
      // update it again once the services arrive.
      updateSeekBar();
   }

   @Override
   public void onStop()
   {
      // Call the base class implementation
      super.onStop();

      // The cache is saved before the service reference is dropped below.
      AudioCacheService.saveCache(this, audioCacheService);

      // Unbinding also clears both flags, so the next onStart binds again from scratch.
      if (audioServiceBound || audioBindRequested)
      {
         unbindService(audioConnection);
         audioServiceBound = false;
         audioBindRequested = false;
         audioService = null;
      }

      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindRequested = false;
         audioCacheService = null;
      }

      // Unregistered in step with onStart, which registers them again when they are null.
      if (audioReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (downloaderReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (audioCacheReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }

      // Dropped so that getSeekBar and setStatusText look the views up again after the next start.
      statusText = null;
      seekBar = null;
   }
   
   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared static helper.
      return reachabilityChecker.isReachable(this, "material");
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_episode_main);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent class names come from the activity_000_classes array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast38374_activity_title);
   }
   
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast Episode";
   }
}
