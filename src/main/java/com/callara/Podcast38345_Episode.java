/*
 * Runs a single podcast episode screen: it shows one item of a Playlist, lets the user play,
 * pause, stream, download, delete or rewind it, and mirrors the player's and the download cache's
 * state in the seek bar, buttons, status text and menus. onStart loads the playlist and track,
 * binds AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop undoes all of that. The two ServiceConnection callbacks reconcile this screen's playlist
 * with the player's, and the receivers update the views as broadcasts arrive. The fields playlist
 * and currentTrackIndex pick the item that every helper acts on.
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
 * Activity for one episode. It must keep currentTrackIndex pointing at a valid playlist item
 * before any helper that calls getCurrentFileUri runs, because the cache is keyed by that item's
 * uri.
 */
public class Podcast38345_Episode extends AndromoActivity
{
   /**
    * Views below are looked up lazily with findViewById on first use and then cached; onStop
    * clears statusText and seekBar so they are looked up again on the next start.
    */
   private ProgressBar downloadProgressBar;
   private TextView statusText;
   /**
    * These menu items stay null until onCreateOptionsMenu captures them, so every helper that
    * toggles their visibility first checks for null.
    */
   private MenuItem downloadMenuItem;
   private MenuItem cancelDownloadMenuItem;
   private MenuItem deleteMenuItem;
   private MenuItem gotoTrackMenuItem;
   /**
    * Set from the accent swatch in onToolbarSwatchReady and used as the background of the controls
    * and header layouts.
    */
   private int accentColor;
   private TextView currentTimeText;
   private TextView totalTimeText;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * -1 means not yet resolved; onCreate then looks the id up by class name, and the analytics
    * label built in loadTrack uses it.
    */
   int podcastId = -1;

   /**
    * Replaced by the service's own Playlist object when both hold the same playlist, so the
    * current index and playback state come from the player.
    */
   private Playlist playlist;
   /**
    * Index of the item shown on screen, or -1 before any track is loaded. It can differ from
    * playlist.getCurrentIndex(), which is the playlist's own current item.
    */
   private int currentTrackIndex = -1;
   private SeekBar seekBar;

   /**
    * Intent extra holding the index of the track to show; onCreate, onStart and onNewIntent read
    * it with a default of -1.
    */
   private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

   /**
    * Ids for items in the long-press audio menu. addContextMenuItem adds them and
    * onContextItemSelected switches on them.
    */
   private static final int AUDIO_CONTEXT_MENU_PLAY_AND_DOWNLOAD = 11;
   private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
   private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
   private static final int AUDIO_CONTEXT_MENU_STREAM = 14;
   private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
   private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
   private static final int AUDIO_CONTEXT_MENU_STOP = 17;
   private static final int AUDIO_CONTEXT_MENU_REWIND = 18;
   private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

   /**
    * Bundle key under which onSaveInstanceState stores currentTrackIndex and onCreate reads it
    * back.
    */
   private static final String TRACK_KEY = "Track";

   /**
    * Gates the download choices: when false, onPrepareOptionsMenu hides the download, cancel and
    * delete items, and the context menu leaves out both download choices.
    */
   private static boolean downloadEnabled;

   private boolean showShareMenu = true;

   /**
    * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
    * bindService is called, so onStart and startPlaybackService do not bind a second time while
    * the connection is still pending.
    */
   private AudioService audioService;
   private boolean serviceBound;
   private boolean serviceBindRequested;
   private AudioServiceReceiver audioReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   /**
    * Same pattern for the cache service: cacheBindRequested guards against binding twice, and
    * cacheServiceBound marks a live connection.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   private boolean cacheBindRequested;
   private AudioCacheServiceReceiver cacheReceiver;
   private LocalBroadcastManager broadcastManager;

   /**
    * Toggled on every blink tick so the current-time label alternates between visible and
    * invisible while playback is paused.
    */
   private boolean blinkVisible;
   private View buttonsView;
   /**
    * Mode used by the play button and the context menu's Play choice; onStart overwrites this
    * default with the preference value.
    */
   private PlayerType playbackMode = PlayerType.STREAM;

   /**
    * Used to post the delayed status reset after a download is deleted.
    */
   private final Handler handler = new Handler();
   private static NavigationHelper parentReachability = new NavigationHelper();

   /**
    * Tint for the player icons and header text; applyToolbarColor replaces it with the theme or
    * swatch color.
    */
   private int toolbarColor = 0xdfffffff;


   /**
    * Created once so updateControlButtons can swap the click listener of buttonsView between these
    * two instances.
    */
   private Podcast38345_Episode.PlayClickListener playClickListener = new Podcast38345_Episode.PlayClickListener();
   private Podcast38345_Episode.PausePlaybackListener pausePlaybackListener = new Podcast38345_Episode.PausePlaybackListener();

   /**
    * Runs when the player service connects. It decides whether this screen hands its playlist to
    * the player, adopts the player's playlist, or leaves a different active playlist alone.
    */
   private ServiceConnection playerServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName component, IBinder binder)
      {
         // Cast the IBinder and get the service instance
         ServiceBinder serviceBinder = (ServiceBinder)binder;
         // If the binder's reference yields no service, the callback returns early and
         // serviceBound stays false.
         audioService = (AudioService)serviceBinder.serviceReference.get();
         if (audioService == null) return;
         serviceBound = true;

         // Update the seek bar
         updateSeekBar();

         // With a playlist of our own, needsPlay records whether the player may be given it.
         // Without one, the else branch may adopt the player's playlist.
         if (playlist != null)
         {
            boolean needsPlay = false;

            // Ask the player for the current playlist
            Playlist servicePlayList = audioService.getPlaylist();
            // A missing or empty service playlist means the player is idle, so it can take ours.
            if (servicePlayList == null || servicePlayList.size() == 0)
            {
               // Player has no playlist. Assign the one that was sent to us.
               needsPlay = true;
            }
            else
            {
               // When both sides hold the same playlist, switching to the service's object keeps
               // getCurrentIndex and the playback state in step with the player.
               if (playlist.isSamePlaylist(servicePlayList))
               {
                  // OK, the service has the same playlist, so just get it's current track index and playback position
                  playlist = servicePlayList;
               }
               else
               {
                  // No, the service has a different playlist. Are we playing or paused at the moment?
                  AudioService.PlaybackState state = servicePlayList.playbackState;
                  // Another playlist that is preparing, playing or paused is left running; stopped
                  // or other states let this screen take over the player.
                  if (state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)
                  {
                     // We are currently playing or paused, so do nothing
                  }
                  else
                  {
                     // We are not preparing, playing or paused, so we can take over the player
                     needsPlay = true;
                  }
               }
            }

            // Handing over the playlist does not start playback by itself; it makes the player
            // hold our items so a later PLAY intent refers to them.
            if (needsPlay)
            {
               // Assign our playlist to the player
               audioService.setPlaylist(playlist);
               // 2 is the same player type this screen puts in every PLAY intent and requires in
               // STATE_CHANGED broadcasts.
               audioService.playerType = 2;
            }

            // Track has changed
            supportInvalidateOptionsMenu();

            // Only when the playlist's current item is the one on screen can a paused player make
            // the time label blink.
            if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex)
            {
               if (audioService.state == AudioService.PlaybackState.Paused)
               {
                  // Current track is paused, so blink the current time
                  AudioItem item = playlist.getCurrentItem();
                  // The index match alone is not enough; the items must also be the same, because
                  // indexes can coincide across playlists.
                  if (item != null && item.isSameAs(audioService.getCurrentItem()))
                  {
                     startBlinking();
                  }
               }
            }
         }
         else
         {
            // No playlist, but maybe the player has one?
            Playlist servicePlayList = audioService.getPlaylist();
            // Without a playlist of our own, the player's playlist is adopted only if it is
            // non-empty, has player type 2 and was created for this activity class.
            if (servicePlayList != null)
            {
               if (servicePlayList.size() > 0)
               {
                  if (audioService.getPlayerType() == 2)
                  {
                     // Yes, the player has a playlist.
                     // Load it only if it's a playlist for this activity
                     String activityName = Podcast38345_Episode.this.getClass().getName();
                     // Matches either the exact class name or a name that contains the playlist's
                     // class-name fragment. For example, a fragment of "Podcast38345" matches this
                     // class's name "com.callara.Podcast38345_Episode".
                     if (activityName.equals(servicePlayList.activityClassName) || activityName.contains(servicePlayList.classNameFragment))
                     {
                        // Adopting the playlist and loading its current index shows whatever the
                        // player is on.
                        playlist = servicePlayList;
                        loadTrack(playlist.getCurrentIndex());
                     }
                  }
               }
            }
         }
      }

      // Clears the service reference so helpers that test audioService for null fall back to their
      // no-player behavior.
      @Override
      public void onServiceDisconnected(ComponentName component)
      {
         serviceBound = false;
         audioService = null;
      }
   };

   /**
    * Runs when the cache service connects. It selects the cache files, then refreshes status, seek
    * position and menus for the shown track.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName component, IBinder binder)
      {
         // Cast the IBinder and get the service instance
         ServiceBinder serviceBinder = (ServiceBinder)binder;
         audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
         cacheServiceBound = true;

         // setCurrentFile runs before preloadFile; the LOADED broadcast for either file name later
         // triggers updateMenuItems.
         if (audioCacheService != null)
         {
            // Tell it what cache file to use
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Preload the cache status of the current podcast
            audioCacheService.preloadFile("Podcast38345_cache.dat");

            // Without a playlist there is no track yet, so only the cache files are set up here.
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(currentTrackIndex);
               if (item != null)
               {
                  // Show the cache status of the current track
                  updateCacheStatus(item.uri);

                  // When the player is on this exact track, updateSeekBar shows the live position;
                  // otherwise the position stored in the cache is restored.
                  boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex);
                  if (!isCurrent)
                  {
                     // Restore seek position for this track in the cache
                     restoreSeekPosition(item.uri);
                  }
               }

               updateMenuItems();
            }
         }
      }

      // Clears the reference so cache-dependent helpers return their defaults, such as NONE or
      // false.
      @Override
      public void onServiceDisconnected(ComponentName component)
      {
         cacheServiceBound = false;
         audioCacheService = null;
      }
   };

   /**
    * Lazily finds the seek bar. It can return null if the layout has no seek bar, so callers check
    * the result before touching the field.
    */
   private SeekBar getSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      return seekBar;
   }

   /**
    * Prefers the cache's own state and uses the fallback only for NONE. For example, a streamed
    * file with no cache entry shows PLAYING, while a downloaded file shows DOWNLOADED.
    */
   private CacheState resolveCacheState(String url, CacheState fallback)
   {
      CacheState cacheState = audioCacheService != null ?
                              audioCacheService.getStatus(url) : CacheState.NONE;
      if (cacheState == CacheState.NONE)
      {
         cacheState = fallback;
      }
      return cacheState;
   }

   /**
    * A color of -1 asks for the toolbar theme's text color. If the theme attribute is missing (id
    * 0), toolbarColor keeps its previous value. Any other color is used as it is.
    */
   private void applyToolbarColor(int color)
   {
      if (color == -1)
      {
         int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            toolbarColor = color;
         }
      }
      else
      {
         toolbarColor = color;
      }

      // Each view is optional in the layout, so every lookup is null-checked before it is tinted.
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

      TextView textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) textView.setTextColor(toolbarColor);
      textView = (TextView)findViewById(R.id.status_text);
      if (textView != null) textView.setTextColor(toolbarColor);
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) textView.setTextColor(toolbarColor);
      textView = (TextView)findViewById(R.id.track_text);
      if (textView != null) textView.setTextColor(toolbarColor);
      textView = (TextView)findViewById(R.id.date_text);
      if (textView != null) textView.setTextColor(toolbarColor);
   }

   /**
    * startService keeps the player running beyond this binding. If already bound, only the seek
    * bar is refreshed; otherwise the flag is set before bindService so onStart will not bind
    * again.
    */
   private void startPlaybackService(Intent intent)
   {
      startService(intent);

      if (serviceBound)
      {
         updateSeekBar();
      }
      else
      {
         // Bind the service to this activity
         serviceBindRequested = true;
         bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
      }
   }


   /**
    * Skips ids already in the menu, so one choice appears at most once even if several branches
    * add it.
    */
   private static void addContextMenuItem(ContextMenu menu, int id, int nameResId)
   {
      MenuItem contextItem = menu.findItem(id);
      if (contextItem == null)
      {
         menu.add(Menu.NONE, id, Menu.NONE, nameResId);
      }
   }

   /**
    * STOPPED and READY clear the text; every other state shows its label. Before the view exists,
    * the lookup may return null and nothing is shown.
    */
   private void showCacheStatus(CacheState state)
   {
      if (statusText == null)
      {
         statusText = (TextView)findViewById(R.id.status_text);
      }
      if (statusText != null)
      {
         if (state == CacheState.STOPPED || state == CacheState.READY)
         {
            statusText.setText("");
         }
         else
         {
            statusText.setText(state.getLabel(this));
         }
      }
   }

   /**
    * Shows free text such as buffering, progress or error messages in the same status view.
    */
   private void setStatusText(String text)
   {
      if (statusText == null)
      {
         statusText = (TextView)findViewById(R.id.status_text);
      }
      if (statusText != null) statusText.setText(text);
   }

   /**
    * Restores VISIBLE after stopping the timer, because a tick may have left the label invisible.
    */
   private void stopBlinking()
   {
      if (blinkAnimator != null && currentTimeText != null)
      {
         blinkAnimator.stop();
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   private void startBlinking()
   {
      if (blinkAnimator != null)
      {
         blinkAnimator.start();
      }
   }

   /**
    * Does nothing while the cache service is unbound, leaving the current status text in place.
    */
   private void updateCacheStatus(String file)
   {
      if (audioCacheService != null)
      {
         showCacheStatus(audioCacheService.getStatus(file));
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeText == null)
      {
         currentTimeText = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeText != null) currentTimeText.setText(text);
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeText == null)
      {
         totalTimeText = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeText != null) totalTimeText.setText(text);
   }

   private void hideDownloadProgress()
   {
      if (downloadProgressBar == null)
      {
         downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
      }
      if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
   }

   /**
    * Restores the position the cache stored for this uri, in the same units as seek bar progress.
    * With the cache unbound, the seek bar and label are left untouched.
    */
   private void restoreSeekPosition(String file)
   {
      if (audioCacheService != null)
      {
         int position = audioCacheService.getPosition(file);
         // A position of 0 or less resets the seek bar and label to the start.
         if (position > 0)
         {
            if (getSeekBar() != null)
            {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.formatTime(position));
            }
         }
         else
         {
            resetSeekBar();
         }
      }
   }

   /**
    * Makes Go-to-current-track visible when the player holds this playlist but sits on another
    * track. For example, player on index 3 and screen on index 1 gives visible. The menu is
    * invalidated only when visibility changes.
    */
   private void updateGotoTrackItem()
   {
      if (gotoTrackMenuItem != null)
      {
         boolean wasVisible = gotoTrackMenuItem.isVisible();
         // isCurrentTrack compares the playlist's own current index with the shown index.
         boolean isVisible = (audioService != null && currentTrackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
         if (wasVisible != isVisible)
         {
            gotoTrackMenuItem.setVisible(isVisible);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Recomputes download, cancel and delete visibility and invalidates the options menu only if at
    * least one item changed, which avoids a redraw on every progress broadcast.
    */
   private void updateMenuItems()
   {
      boolean invalidate = false;
      if (audioCacheService != null && playlist != null)
      {
         String file = getCurrentFileUri();
         AudioItem item = playlist.getItem(currentTrackIndex);
         // Download choices apply only to remote items not yet downloaded; local items and cached
         // files never show download or cancel.
         boolean isDownloadable = (item != null && item.isRemote() &&
                                   !audioCacheService.isDownloaded(file));

         boolean wasVisible;
         boolean isVisible;
         if (downloadMenuItem != null)
         {
            wasVisible = downloadMenuItem.isVisible();
            isVisible = (isDownloadable && isDownloadable(file));
            if (wasVisible != isVisible)
            {
               invalidate = true;
               downloadMenuItem.setVisible(isVisible);
            }
         }
         if (cancelDownloadMenuItem != null)
         {
            wasVisible = cancelDownloadMenuItem.isVisible();
            // Here cancel is visible only while DOWNLOADING, whereas onPrepareOptionsMenu also
            // shows it while QUEUED.
            isVisible = (isDownloadable && isDownloading(file));
            if (wasVisible != isVisible)
            {
               invalidate = true;
               cancelDownloadMenuItem.setVisible(isVisible);
            }
         }
         if (deleteMenuItem != null)
         {
            wasVisible = deleteMenuItem.isVisible();
            // Delete applies only to remote items that have a downloaded copy.
            isVisible = (item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
            if (wasVisible != isVisible)
            {
               invalidate = true;
               deleteMenuItem.setVisible(isVisible);
            }
         }
      }
      else
      {
         // Without a bound cache or a playlist nothing can be downloaded, so all three items are
         // hidden if any is showing.
         if (downloadMenuItem != null && downloadMenuItem.isVisible())
         {
            downloadMenuItem.setVisible(false);
            invalidate = true;
         }
         if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
         {
            cancelDownloadMenuItem.setVisible(false);
            invalidate = true;
         }
         if (deleteMenuItem != null && deleteMenuItem.isVisible())
         {
            deleteMenuItem.setVisible(false);
            invalidate = true;
         }
      }

      if (invalidate) supportInvalidateOptionsMenu();
   }

   /**
    * Shows the item at trackIndex. An index for which getItem returns null changes nothing,
    * including currentTrackIndex.
    */
   private void loadTrack(int trackIndex)
   {
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null)
         {
            // Set first, because getCurrentFileUri, the menu helpers and syncWithPlayer below all
            // read currentTrackIndex.
            currentTrackIndex = trackIndex;
            String title = item.title;
            String description = item.description;
            String dateText = "";
            // A parseable date becomes a relative span with minute resolution and abbreviated
            // units, such as an abbreviated "2 hours ago". A date that does not parse is shown as
            // the raw string.
            if (item.date != null && item.date.length() > 0)
            {
               Date date = DateParser.parse(item.date);
               Date now = new Date();
               if (date != null)
               {
                  dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                                                 DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               }
               else
               {
                  dateText = item.date;
               }
            }

            TextView titleView = (TextView)findViewById(R.id.title_text);
            if (titleView != null) titleView.setText(title);

            TextView trackView = (TextView)findViewById(R.id.track_text);
            // The label passes the 1-based index and the size to x_of_y; for example index 0 of 5
            // items passes 1 and 5.
            if (currentTrackIndex != -1 && playlist != null)
            {
               String trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
               if (trackView != null)
               {
                  trackView.setText(trackText);
                  trackView.setVisibility(View.VISIBLE);
               }
            }
            else if (trackView != null)
            {
               trackView.setVisibility(View.GONE);
            }

            // The date view is hidden when dateText is empty, which covers items with no date.
            TextView dateView = (TextView)findViewById(R.id.date_text);
            if (dateText != null && dateText.length() > 0)
            {
               if (dateView != null)
               {
                  dateView.setText(dateText);
                  dateView.setVisibility(View.VISIBLE);
               }
            }
            else if (dateView != null)
            {
               dateView.setVisibility(View.GONE);
            }

            TextView descriptionView = (TextView)findViewById(R.id.description_text);
            if (descriptionView != null)
            {
               // A null description shows the no_description string instead of blank text.
               descriptionView.setText(description == null ? getString(R.string.no_description) : description);
            }

            // The artist text is always empty for this podcast, so the artist views stay hidden
            TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistView = (TextView)findViewById(R.id.artist_text);
            if ("".length() > 0)
            {
               if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
               if (artistView != null)
               {
                  artistView.setText("");
                  artistView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null) artistHeading.setVisibility(View.GONE);
               if (artistLine != null) artistLine.setVisibility(View.GONE);
               if (artistView != null) artistView.setVisibility(View.GONE);
            }

            // The progress bar stays visible only while this file is DOWNLOADING, so switching
            // tracks does not leave another file's progress on screen.
            updateCacheStatus(item.uri);
            if (getCacheState(item.uri) != CacheState.DOWNLOADING)
            {
               hideDownloadProgress();
            }

            // Duration is in seconds and the seek bar counts milliseconds; for example 1800 s
            // gives a max of 1,800,000. With duration 0, the previous max and total text are kept.
            if (item.duration > 0)
            {
               setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
               if (getSeekBar() != null)
               {
                  seekBar.setMax(item.duration * 1000);
               }
            }
            // Stored position first, then syncWithPlayer, so the live player state overrides the
            // stored one when this track is the player's.
            restoreSeekPosition(item.uri);

            updateGotoTrackItem();
            updateMenuItems();
            syncWithPlayer();
            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastId)).append(")");
         }
      }
   }

   /**
    * True whenever the player holds this same playlist, whatever its playback state or track.
    */
   private boolean isPlaylistPlaying()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private boolean isDownloading(String file)
   {
      if (audioCacheService == null) return false;
      return audioCacheService.getStatus(file) == CacheState.DOWNLOADING;
   }

   /**
    * Uses only the playlist's own current index; no service is consulted.
    */
   private boolean isCurrentTrack()
   {
      return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
   }

   /**
    * Drives the Cancel download choice in the context and options menus.
    */
   private boolean isQueuedOrDownloading(String file)
   {
      if (audioCacheService == null) return false;
      CacheState cacheState = audioCacheService.getStatus(file);
      return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
   }

   /**
    * True only if the player holds this playlist and its current index is the shown track.
    */
   private boolean isCurrentTrackPlaying()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
             audioService.currentTrackIndex == currentTrackIndex;
   }

   private boolean isCurrentFile(String file)
   {
      // An empty or null uri never matches, so getCurrentFileUri's empty result for a missing
      // track matches nothing.
      return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
   }

   private CacheState getCacheState(String file)
   {
      if (audioCacheService != null) return audioCacheService.getStatus(file);
      return CacheState.NONE;
   }

   /**
    * True for any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and false while
    * the cache is unbound.
    */
   private boolean isDownloadable(String file)
   {
      if (audioCacheService == null) return false;
      CacheState cacheState = audioCacheService.getStatus(file);
      return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING &&
             cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
   }

   /**
    * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
    */
   private int getSeekPosition()
   {
      if (getSeekBar() != null) return seekBar.getProgress();
      return 0;
   }

   /**
    * Returns an empty string when there is no playlist or no item at currentTrackIndex; receivers
    * compare incoming uris against this value.
    */
   private String getCurrentFileUri()
   {
      if (playlist != null)
      {
         AudioItem item = playlist.getItem(currentTrackIndex);
         if (item != null) return item.uri;
      }
      return "";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent activity class names come from a string-array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      // Reachability of the parent is delegated to the shared helper with the "material" key.
      return parentReachability.isReachable(this, "material");
   }

   /**
    * Applies the player's state to the controls, the same way STATE_CHANGED broadcasts are
    * handled, but reads the state directly from the bound service. It returns at once while no
    * service is bound.
    */
   private void syncWithPlayer()
   {
      if (audioService == null) return;
      // The service's state belongs to another track, so only the play button is shown.
      if (!isCurrentTrackPlaying())
      {
         updateControlButtons(false);
         stopBlinking();
         return;
      }

      // isPlaying decides whether the pause button is shown instead of the play button.
      updateControlButtons(audioService.isPlaying());

      AudioService.PlaybackState audioState = audioService.getPlaybackState();
      if (audioState == AudioService.PlaybackState.Playing)
      {
         updateSeekBar();

         stopBlinking();
         // Playing shows the cache's state if it has one, such as DOWNLOADED, and PLAYING
         // otherwise.
         showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
      }
      else if (audioState == AudioService.PlaybackState.Paused)
      {
         startBlinking();
         showCacheStatus(CacheState.PAUSED);
      }
      else if (audioState == AudioService.PlaybackState.Stopped)
      {
         // On stop, the bar is zeroed and then the stored position is restored, so a saved
         // position above 0 reappears on the bar.
         resetSeekBar();
         restoreSeekPosition(getCurrentFileUri());
         stopBlinking();
         showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
      }
      else if (audioState == AudioService.PlaybackState.Preparing)
      {
         stopBlinking();
         if (playlist != null)
         {
            AudioItem item = playlist.getItem(currentTrackIndex);
            // Buffering text is shown only for remote items with no downloaded copy; a local or
            // cached file prepares without it.
            if (item != null && item.isRemote() &&
                (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
            {
               setStatusText(getString(R.string.buffering));
            }
         }
      }
   }

   /**
    * Zeroes the bar and writes the "0:00" label even if the seek bar view is missing.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }

   /**
    * Fills the seek bar from the live player if it is on this track, or from the cache's stored
    * position otherwise, then installs the drag listener and syncs the buttons. It returns early
    * while no service is bound.
    */
   private void updateSeekBar()
   {
      // Looks the view up on every call instead of using the cached field, so a view replaced
      // since the last lookup is picked up.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar == null || audioService == null) return;

      boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex);

      // Uses the service's position only when the player is prepared and holds this track; before
      // preparation it has no valid duration.
      if (audioService.isPrepared() && isCurrent)
      {
         // This is the same playlist we are already playing, and it has a current position and duration
         int max = audioService.getDuration();
         seekBar.setMax(max);

         int pos = audioService.getCurrentPosition();
         if (pos > 0)
         {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.formatTime(pos));
         }
         else
         {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
         }

         // A total of 0 or less shows "0:00" rather than a formatted time.
         int total = audioService.getDuration();
         if (total > 0)
         {
            setTotalTimeText(TimeFormatter.formatTime(total));
         }
         else
         {
            setTotalTimeText("0:00");
         }

         // Starts the one-second polling loop only while playing; a paused player keeps a static
         // bar.
         if (audioService.isPlaying())
         {
            seekBar.postDelayed(seekProgressRunnable, 1000);
         }
      }
      else
      {
         // Not the live track: the bar shows the cache's stored position. With no cache or no item
         // it is zeroed without touching the label.
         AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
         if (audioCacheService != null && item != null)
         {
            int pos = audioCacheService.getPosition(item.uri);
            if (pos > 0)
            {
               seekBar.setProgress(pos);
               setCurrentTimeText(TimeFormatter.formatTime(pos));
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

      // Replaces any earlier listener, so repeated calls do not stack listeners.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
            // Ignores programmatic changes, because setProgress from the polling loop and from
            // broadcasts also fires this callback.
            if (!fromUser || audioService == null) return;

            // A drag seeks the player only when it is on this track; for other tracks only the
            // label and the stored position change.
            boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex);
            if (isCurrent)
            {
               // It's the same track currently playing
               audioService.seekTo(progress);
            }

            // The dragged position is saved to the cache, so the next playback of this file starts
            // there through the SEEK_TO extra.
            setCurrentTimeText(TimeFormatter.formatTime(progress));
            if (audioCacheService != null)
            {
               // Save the user's seek position for this file
               audioCacheService.setLevel(getCurrentFileUri(), progress);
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

      updateControlButtons(audioService.isPlaying() && isCurrent);
   }

   /**
    * Polls the player every second while it plays. It stops reposting once the player is paused or
    * stopped, and updateSeekBar starts it again.
    */
   private Runnable seekProgressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         // A paused player still gets one last position update before polling stops.
         if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
         {
            // Get the current position from the AudioService and update the seek bar and the current time label
            boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex);
            if (isCurrent)
            {
               // It's the same track currently playing
               int pos = audioService.getCurrentPosition();
               if (pos > 0)
               {
                  seekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.formatTime(pos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }

            if (audioService.isPlaying())
            {
               // Poll again in 1 second (because we are still playing)
               seekBar.postDelayed(this, 1000);
            }
         }
      }
   };

   /**
    * Marks the file PAUSED in the cache before sending the PAUSE intent. If the player is not on
    * this track, nothing happens.
    */
   private void pausePlayback()
   {
      if (isCurrentTrackPlaying())
      {
         if (audioCacheService != null)
         {
            audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
         }

         startService(new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
      }
   }

   /**
    * Order of choices for a remote, non-live item: play the cached copy if downloaded, else stream
    * when STREAM is asked for, else start a download with playback left to the cache service.
    * Local files, resources and live streams skip the cache entirely.
    */
   private void startPlayback(PlayerType playerType)
   {
      // Nothing happens when there is no playlist or the shown index is out of range.
      if (playlist != null && playlist.isValidIndex(currentTrackIndex))
      {
         // If bound, the player receives our playlist directly; the PLAY intents below then carry
         // only the track index, player type and seek position.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
         }

         // An item that is none of local file, asset, live stream or remote falls through both
         // branches and starts nothing.
         AudioItem item = playlist.getItem(currentTrackIndex);
         if (item != null)
         {
            if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream())
            {
               if (!item.isLiveStream() && item.isRemote())
               {
                  if (audioCacheService != null)
                  {
                     // A downloaded copy wins over the requested mode, so even STREAM plays the
                     // cached file.
                     if (audioCacheService.isDownloaded(item.uri))
                     {
                        // Already in the cache, so play it
                        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
                                                       getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.callara.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        // The position from the seek bar is sent as SEEK_TO and also stored in the
                        // cache, so a restart resumes at the same spot.
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                        audioCacheService.setLevel(item.uri, seekPosition);
                        // STREAMING is shown only if the player is already on this file and
                        // streaming; otherwise PLAYING.
                        showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        startPlaybackService(playIntent);
                        return;
                     }
                     // If the cache is not bound, this step is skipped and the
                     // unable-to-access-cache toast is shown instead.
                     if (playerType == PlayerType.STREAM)
                     {
                        // Not in the cache, so stream it
                        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
                                                       getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.callara.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                        audioCacheService.setLevel(item.uri, seekPosition);
                        // PLAYING is shown if the player is already playing a cached copy of this
                        // file; otherwise STREAMING.
                        showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
                        startPlaybackService(playIntent);
                        return;
                     }
                     // Download-then-play runs when the state allows a new download. A QUEUED or
                     // DOWNLOADING file reaches no branch and nothing starts.
                     if (isDownloadable(item.uri))
                     {
                        // Download first, then play
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0)
                        {
                           if (StorageUtils.isExternalStorageAvailable())
                           {
                              audioCacheService.setLevel(item.uri, getSeekPosition());
                              // The second argument asks the cache service to start playback once
                              // the download finishes; a false return means the download could not
                              // start.
                              if (!audioCacheService.download(uri, true))
                              {
                                 Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                              }
                              return;
                           }
                           // An empty uri skips both the download and this toast and returns.
                           Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                        return;
                     }
                  }
                  else
                  {
                     // The cache service is needed to check for a downloaded copy, so remote
                     // playback cannot start without it.
                     Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                  }
               }
            }
            else
            {
               // Local files, assets and live streams play straight away; the cache, if bound,
               // only records the seek position.
               Intent playIntent = new Intent("com.callara.audio.action.PLAY", null,
                                              getApplicationContext(), AudioService.class);
               playIntent.putExtra("com.callara.extra.TRACK_INDEX", currentTrackIndex);
               playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
               int seekPosition = getSeekPosition();
               playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
               if (audioCacheService != null)
               {
                  audioCacheService.setLevel(item.uri, seekPosition);
               }
               showCacheStatus(CacheState.PLAYING);
               startPlaybackService(playIntent);
            }
         }
      }
   }

   /**
    * Builds the static parts of the screen: the controls stub, button listeners, context menu
    * registration and ads. The track itself is loaded here only if a playlist already exists;
    * otherwise onStart loads it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Every receiver registration and removal goes through this manager, so onStart depends on
      // it being set here.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast38345_activity_title);

      // Get the media controls view stub
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         // The controls layout replaces the stub, and the play, pause and buttons lookups below
         // find views inside it.
         stub.setLayoutResource(R.layout.episode_controls);
         // With NO_ID the inflated root keeps the id from its own layout instead of taking the
         // stub's.
         stub.setInflatedId(View.NO_ID);
         final View musicControlsView = stub.inflate();
         if (musicControlsView == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Assign the click listeners for play/pause buttons
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(playClickListener);

         // Long-pressing play, pause or the buttons area opens the audio context menu built in
         // onCreateContextMenu.
         registerForContextMenu(playButton);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(pausePlaybackListener);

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

      // The id is resolved only while podcastId is still -1, so an already set value is kept.
      if (podcastId == -1)
      {
         podcastId = ResourceLookup.getId(this, "com.callara.Podcast38345");
      }

      // The saved index is restored even without a playlist, so onStart can load it later through
      // its currentTrackIndex != -1 branch.
      if (savedInstanceState != null)
      {
         // Restore state
         currentTrackIndex = savedInstanceState.getInt(TRACK_KEY);

         if (playlist != null && currentTrackIndex != -1)
         {
            // We now have a current track. Load it.
            loadTrack(currentTrackIndex);
         }
      }

      // With a playlist but no track yet, the Intent's track index is used, and the playlist is
      // refreshed from the manager before loading.
      if (playlist != null && currentTrackIndex == -1)
      {
         // We don't yet have a current track. Get it from the Intent.
         Intent bundle = getIntent();
         if (bundle != null)
         {
            int selectedTrack = bundle.getIntExtra(EXTRA_TRACK_INDEX, -1);
            playlist = Podcast38345_PlaylistManager.getCurrentPlaylist();
            loadTrack(selectedTrack);
         }
      }

      // Add the ads
      AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // STREAM_MUSIC is the stream we will adjust via the volume buttons
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 makes applyToolbarColor take the toolbar theme's text color.
      applyToolbarColor(-1);
   }

   /**
    * Builds the audio menu from the current cache and player state each time it opens. With the
    * cache unbound or no playlist, only the header title is set.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menu == null) return;
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (audioCacheService != null && playlist != null)
      {
         // Computed once and reused by the pause and stop choices below.
         boolean isCurrent = isCurrentTrackPlaying();

         AudioItem item = playlist.getItem(currentTrackIndex);
         // Remote and not yet downloaded means the choices offered are about fetching or
         // streaming; otherwise play is offered.
         boolean isDownloadable = (item != null && item.isRemote() &&
                                   !audioCacheService.isDownloaded(getCurrentFileUri()));
         if (isDownloadable)
         {
            if (downloadEnabled && isDownloadable(getCurrentFileUri()))
            {
               addContextMenuItem(menu, AUDIO_CONTEXT_MENU_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
               addContextMenuItem(menu, AUDIO_CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            // Cancel is offered for QUEUED files too, not only DOWNLOADING ones.
            if (isQueuedOrDownloading(getCurrentFileUri()))
            {
               addContextMenuItem(menu, AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            String file = getCurrentFileUri();
            CacheState cacheState = audioCacheService != null ?
                                    audioCacheService.getStatus(file) : CacheState.NONE;
            // Stream is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean showStreamOption =
               cacheState != CacheState.STREAMING &&
               cacheState != CacheState.DOWNLOADING &&
               cacheState != CacheState.DOWNLOADED &&
               cacheState != CacheState.PLAYING &&
               cacheState != CacheState.PAUSED;
            if (showStreamOption)
            {
               addContextMenuItem(menu, AUDIO_CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
            }
            // Pause appears only while the player is actively playing this track.
            if (isCurrent)
            {
               // Current track. There are some custom menu options.
               if (audioService.isPlaying())
               {
                  // Track is playing. Put "pause" option on menu.
                  addContextMenuItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
               }
            }
            // Stop appears while this track is playing or paused.
            if (isCurrent)
            {
               // Current track. There are some custom menu options.
               if (audioService.isPlaying() || audioService.isPaused())
               {
                  // Track is playing or paused. Put "stop" option on menu.
                  addContextMenuItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
               }
            }
         }
         else
         {
            // Not downloadable, either because it is not remote or because it is already downloaded
            if (audioService == null)
            {
               // Add the context menu option to play the current track
               if (!isCurrent || !audioService.isPlaying())
               {
                  // Put "play" item on custom menu
                  addContextMenuItem(menu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
               }
            }
            else
            {
               // Add the context menu option to play the current track
               if (!isCurrent || !audioService.isPlaying())
               {
                  // Current track is not playing (maybe paused)
                  // Put "play" item on custom menu
                  addContextMenuItem(menu, AUDIO_CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
               }
               // Pause and stop follow the same rules as in the downloadable branch.
               if (isCurrent)
               {
                  // Current track. There are some custom menu options.
                  if (audioService.isPlaying())
                  {
                     // Track is playing. Put "pause" option on menu.
                     addContextMenuItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                  }
               }
               if (isCurrent)
               {
                  // Current track. There are some custom menu options.
                  if (audioService.isPlaying() ||
                      audioService.isPaused())
                  {
                     // Track is playing or paused. Put "stop" option on menu.
                     addContextMenuItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                  }
               }
            }
         }
         // Reads the seekBar field directly; after onStop clears it, rewind is left out until the
         // bar is looked up again.
         if (seekBar != null && seekBar.getProgress() > 0)
         {
            // Show "rewind" option on menu
            addContextMenuItem(menu, AUDIO_CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
         }
         // Delete is offered for any downloaded file, whatever else the menu shows.
         if (audioCacheService.isDownloaded(getCurrentFileUri()))
         {
            addContextMenuItem(menu, AUDIO_CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Cases that return true skip the trailing analytics call. Stream, Play and a successful
    * Download-and-play break out of the switch and reach it.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      Intent intent;
      PlayerType playerType;
      switch (item.getItemId())
      {
      // Starts a download whose finish launches playback of this track through a PendingIntent.
      case AUDIO_CONTEXT_MENU_PLAY_AND_DOWNLOAD:
         if (playlist != null)
         {
            AudioItem trackItem = playlist.getItem(currentTrackIndex);
            if (trackItem != null)
            {
               // A fresh request code keeps this PendingIntent from being matched with earlier
               // ones for other tracks.
               int requestCode = IdGenerator.nextId();
               PendingIntent playIntent = Podcast38345.pendingPlayIntent(this, playlist, currentTrackIndex, trackItem.title, requestCode);
               if (audioCacheService != null)
               {
                  audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
                  break;
               }
               // With the cache service unbound, the same request goes as a DOWNLOAD intent
               // carrying the uri, the autoplay flag and the PendingIntent.
               Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                                  getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
               downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
               downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
               startService(downloadIntent);
               break;
            }
         }
         // Reached only when there is no playlist or no item; the menu event is still consumed.
         return true;

      // Plain download without autoplay, either by direct call or by intent when the cache is
      // unbound.
      case AUDIO_CONTEXT_MENU_DOWNLOAD:
         if (audioCacheService != null)
         {
            audioCacheService.download(getCurrentFileUri(), false);
            return true;
         }
         intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(), AudioCacheService.class);
         intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
         intent.putExtra("com.callara.extra.AUTOPLAY", false);
         startService(intent);
         return true;

      // Cancel needs the bound service; with it unbound the choice does nothing.
      case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
         if (audioCacheService != null)
         {
            audioCacheService.cancelDownload(getCurrentFileUri());
         }
         return true;

      // Stream forces PlayerType.STREAM, while Play uses the mode read from preferences.
      case AUDIO_CONTEXT_MENU_STREAM:
         playerType = PlayerType.STREAM;
         startPlayback(playerType);
         break;

      case AUDIO_CONTEXT_MENU_PLAY:
         playerType = playbackMode;
         startPlayback(playerType);
         break;

      case AUDIO_CONTEXT_MENU_PAUSE:
         if (isCurrentTrackPlaying())
         {
            pausePlayback();
         }
         return true;

      case AUDIO_CONTEXT_MENU_STOP:
         if (isPlaylistPlaying())
         {
            intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            startService(intent);
         }
         return true;

      // Seeks the player to 0 whenever it holds this playlist, even on another track, and stores 0
      // for the playlist's current item.
      case AUDIO_CONTEXT_MENU_REWIND:
         if (isPlaylistPlaying())
         {
            audioService.seekTo(0);
            if (audioCacheService != null && playlist != null)
            {
               AudioItem trackItem = playlist.getCurrentItem();
               if (trackItem != null) audioCacheService.setLevel(trackItem.uri, 0);
            }

            // The on-screen bar is reset only if the shown track is the one the player is on.
            if (getSeekBar() != null && isCurrentTrackPlaying())
            {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }
         }
         return true;

      case AUDIO_CONTEXT_MENU_DELETE:
         if (audioCacheService != null)
         {
            audioCacheService.deleteDownload(getCurrentFileUri());
            return true;
         }
         intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                             getApplicationContext(), AudioCacheService.class);
         intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
         startService(intent);
         return true;

      default:
         return super.onContextItemSelected(item);
      }

      getActivityTitleForAnalytics();
      return true;
   }

   /**
    * Inflates the options menu and keeps references to the items that updateMenuItems and
    * onPrepareOptionsMenu toggle.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
      downloadMenuItem = menu.findItem(R.id.download);
      cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
      deleteMenuItem = menu.findItem(R.id.delete);

      // When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
      // it is removed from the menu.
      if (showShareMenu)
      {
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
         menu.removeItem(R.id.share);
      }

      // The three-argument base call finishes the menu; its third argument is passed as true.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      // Fills the content ad slot again when the base class reports a delayed ad load.
      AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      // Stops the blink timer so it does not keep toggling the label after the screen is gone.
      blinkAnimator.stop();
      super.onDestroy();
   }

   @Override
   public void onBackPressed()
   {
      finish();
      super.onBackPressed();
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast38345_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast Episode";
   }

   @Override
   protected boolean isDetailActivity()
   {
      return true;
   }

   /**
    * Handles a reused activity: the new Intent replaces the old one so later getIntent calls see
    * it, and the requested track is loaded.
    */
   @Override
   public void onNewIntent(Intent intent)
   {
      if (intent != null)
      {
         this.setIntent(intent);

         // Load the current playlist
         Playlist newPlaylist = Podcast38345_PlaylistManager.getCurrentPlaylist();
         // If the manager has no playlist, the existing one is kept.
         if (newPlaylist != null)
         {
            playlist = newPlaylist;
         }

         // Get the requested track index
         int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
         // An Intent without a track index leaves the current track on screen.
         if (index != -1)
         {
            loadTrack(index);
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
      case R.id.preferences:
         {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
         }
         return true;

      // Stop is sent only when the player holds this playlist, so another screen's playback is
      // left alone.
      case R.id.stop:
         {
            if (isPlaylistPlaying())
            {
               Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
         }
         return true;

      // Downloads without autoplay, by direct call or by DOWNLOAD intent when the cache is
      // unbound.
      case R.id.download:
         {
            if (audioCacheService != null)
            {
               audioCacheService.download(getCurrentFileUri(), false);
            }
            else
            {
               Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                                  getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
               downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
               startService(downloadIntent);
            }
         }
         return true;

      // Cancel needs the bound cache service; otherwise nothing happens.
      case R.id.cancel_download:
         {
            if (audioCacheService != null)
            {
               audioCacheService.cancelDownload(getCurrentFileUri());
            }
         }
         return true;

      // Delete goes through the service when bound, or through a DELETE intent carrying the uri.
      case R.id.delete:
         {
            if (audioCacheService != null)
            {
               audioCacheService.deleteDownload(getCurrentFileUri());
            }
            else
            {
               Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
               startService(deleteIntent);
            }
         }
         return true;

      // Same rewind handling as the context menu choice.
      case R.id.rewind:
         {
            if (isPlaylistPlaying())
            {
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null)
               {
                  AudioItem trackItem = playlist.getCurrentItem();
                  if (trackItem != null) audioCacheService.setLevel(trackItem.uri, 0);
               }

               if (getSeekBar() != null && isCurrentTrackPlaying())
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
            }
         }
         return true;

      // Jumps to the playlist's current item; an index of -1 means the playlist has none and a
      // toast is shown.
      case R.id.goto_current_track:
         {
            if (playlist != null)
            {
               int currentIndex = playlist.getCurrentIndex();
               if (currentIndex != -1)
               {
                  loadTrack(currentIndex);
               }
               else
               {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         return true;

      // Shares text built from the track. For example, title "Ep 5", artist "A", no album and a
      // parseable date give "Ep 5 (A, <date>) <uri>". Without a playlist the activity title is
      // shared instead.
      case R.id.share:
         {
            String title = getTitle().toString();
            String currentTrackName = "";
            if (playlist != null)
            {
               AudioItem trackItem = playlist.getItem(currentTrackIndex);
               if (trackItem != null)
               {
                  String name = trackItem.title;
                  String artistName = trackItem.artist;
                  String albumName = trackItem.album;
                  String trackDate = trackItem.date;

                  boolean hasPerformer = (artistName != null && artistName.length() > 0);
                  boolean hasAlbum = (albumName != null && albumName.length() > 0);
                  boolean hasDate = (trackDate != null && trackDate.length() > 0);

                  // A date that fails to parse adds nothing, so a track whose only extra is such a
                  // date gives "Ep 5 () <uri>".
                  if (hasPerformer || hasAlbum || hasDate)
                  {
                     name += " (";
                     if (hasPerformer)
                     {
                        name += artistName;
                        if (hasAlbum)
                        {
                           name += ", " + albumName;
                        }
                        if (hasDate)
                        {
                           Date iso8601Date = DateParser.parse(trackDate);
                           if (iso8601Date != null)
                           {
                              name += ", " + DateUtils.formatDateTime(this, iso8601Date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                           }
                        }
                     }
                     else if (hasAlbum)
                     {
                        name += albumName;
                        if (hasDate)
                        {
                           Date iso8601Date = DateParser.parse(trackDate);
                           if (iso8601Date != null)
                           {
                              name += ", " + DateUtils.formatDateTime(this, iso8601Date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                           }
                        }
                     }
                     else if (hasDate)
                     {
                        Date iso8601Date = DateParser.parse(trackDate);
                        if (iso8601Date != null)
                        {
                           name += DateUtils.formatDateTime(this, iso8601Date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                     }
                     name += ")";
                  }
                  name += " ";
                  name += trackItem.uri;
                  currentTrackName = name;
               }
               // With a playlist but no item at the index, the shared title becomes the empty
               // string.
               title = currentTrackName;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            startActivity(intent);
         }
         return true;

      default:
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   /**
    * Runs each time the menu is shown and sets visibility directly, unlike updateMenuItems, which
    * only flips items that changed.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      if (gotoTrackMenuItem != null)
      {
         if (playlist != null && audioService != null)
         {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            // Hidden when the playlist's current index is -1 or already the shown track.
            gotoTrackMenuItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != currentTrackIndex);
         }
         else
         {
            gotoTrackMenuItem.setVisible(false);
         }
      }

      // Without downloadEnabled, a bound cache and a playlist, all three download items are
      // hidden.
      if (downloadEnabled && audioCacheService != null && playlist != null)
      {
         String file = getCurrentFileUri();
         AudioItem item = playlist.getItem(currentTrackIndex);
         boolean isDownloadable = (item != null && item.isRemote() &&
                                   !audioCacheService.isDownloaded(file));
         if (downloadMenuItem != null)
         {
            downloadMenuItem.setVisible(isDownloadable && isDownloadable(file));
         }
         if (cancelDownloadMenuItem != null)
         {
            // Here cancel also covers QUEUED files.
            cancelDownloadMenuItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
         }
         if (deleteMenuItem != null)
         {
            deleteMenuItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
         }
      }
      else
      {
         if (downloadMenuItem != null) downloadMenuItem.setVisible(false);
         if (cancelDownloadMenuItem != null) cancelDownloadMenuItem.setVisible(false);
         if (deleteMenuItem != null) deleteMenuItem.setVisible(false);
      }

      return super.onPrepareOptionsMenu(menu);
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

   /**
    * Saves the shown index; onCreate reads it back under TRACK_KEY.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Save current track index so it can be restored
      outState.putInt(TRACK_KEY, currentTrackIndex);
   }

   /**
    * Prepares the screen each time it becomes visible: loads the playlist and track, reads the
    * play mode, binds both services, registers the receivers and refreshes the seek bar. onStop
    * reverses the bindings and registrations.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // The playlist comes from the manager only when none is held; onNewIntent and the service
      // connection can also replace it.
      if (playlist == null)
      {
         // Load the current playlist
         playlist = Podcast38345_PlaylistManager.getCurrentPlaylist();
      }
      if (playlist != null)
      {
         // Reloading the saved index re-syncs the views after a stop; otherwise the Intent's index
         // is used, and -1 loads nothing.
         if (currentTrackIndex != -1)
         {
            // Make sure the currentTrackIndex and the playlist are in sync
            loadTrack(currentTrackIndex);
         }
         else
         {
            // Get the requested track index
            Intent intent = getIntent();
            if (intent != null)
            {
               int currentIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
               if (currentIndex != -1)
               {
                  loadTrack(currentIndex);
               }
            }
         }
      }

      // Read the default playback mode from Settings
      playbackMode = PodcastPreferences.getDefaultPlayMode(this);

      // Both flags are checked so a pending bind from startPlaybackService is not repeated.
      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;

         // The player is only bound here with BIND_AUTO_CREATE, not started; startPlaybackService
         // starts it when playback is requested.
         Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
         intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

         // Bind the player service to this activity
         bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
      }

      // The cache service is started before binding, so it keeps running for downloads after this
      // screen unbinds.
      if (!cacheServiceBound && !cacheBindRequested)
      {
         cacheBindRequested = true;

         // Start the cache service
         Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(intent);

         // Bind the service to this activity
         bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
      }
      else if (cacheServiceBound && audioCacheService != null)
      {
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.preloadFile("Podcast38345_cache.dat");
      }

      // Tell activity to listen to broadcasts from the audio service
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
         filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.callara.broadcast.POSITION_CHANGED");
         filter.addAction("com.callara.broadcast.TRACK_CHANGED");
         filter.addAction("com.callara.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      if (fileDownloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         fileDownloaderReceiver = new FileDownloaderReceiver();
         if (fileDownloaderReceiver != null)
         {
            broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
         }
      }
      if (cacheReceiver == null)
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
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null)
         {
            broadcastManager.registerReceiver(cacheReceiver, filter);
         }
      }

      // Sync the seek bar and buttons with the player
      updateSeekBar();
   }

   /**
    * Saves the cache state, then unbinds both services and unregisters all three receivers. The
    * player is unbound even if its bind was only requested.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      // Save the cache state
      AudioCacheService.saveCache(this, audioCacheService);

      // Unbind from service
      if (serviceBound || serviceBindRequested)
      {
         unbindService(playerServiceConnection);
         serviceBound = false;
         serviceBindRequested = false;
         audioService = null;
      }
      // The cache is unbound only if its connection completed.
      if (cacheServiceBound)
      {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
         cacheBindRequested = false;
         audioCacheService = null;
      }

      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (fileDownloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }
      if (cacheReceiver != null)
      {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // Forces the next lookup to find the views again rather than reusing stale references.
      statusText = null;
      seekBar = null;
   }

   /**
    * Shows pause while playing and play otherwise, and points the whole buttons area at the
    * matching listener, so a tap anywhere does the same as the visible button.
    */
   private void updateControlButtons(boolean isPlaying)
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
         buttonsView.setOnClickListener(isPlaying ? pausePlaybackListener : playClickListener);
      }
      if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
   }

   /**
    * Each tick flips the current-time label between visible and invisible; startBlinking and
    * stopBlinking run it while playback is paused.
    */
   private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeText != null)
         {
            if (blinkVisible)
            {
               currentTimeText.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeText.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * An accent of -1 leaves the backgrounds unchanged. The text swatch goes to applyToolbarColor,
    * where -1 again means use the theme color.
    */
   @Override
   protected void onToolbarSwatchReady(int accentSwatch, int textSwatch)
   {
      if (accentSwatch != -1)
      {
         accentColor = accentSwatch;

         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsLayout != null) controlsLayout.setBackgroundColor(accentColor);

         controlsLayout = (LinearLayout)findViewById(R.id.episode_header);
         if (controlsLayout != null) controlsLayout.setBackgroundColor(accentColor);
      }

      applyToolbarColor(textSwatch);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Supplies the layout that holds the controls stub and every view this class looks up.
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_episode_main);
   }

   /**
    * Updates the screen from player broadcasts: playback state, position, track changes and
    * errors.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String actionToHandle = intent.getAction();
         if ("com.callara.broadcast.STATE_CHANGED".equals(actionToHandle))
         {
            String stateString = intent.getStringExtra("com.callara.extra.STATE");
            int playerTypeId = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

            // Any state for another player type, another track or a missing item puts the controls
            // in their idle look: bar at 0, play button, no blinking.
            if (playerTypeId != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != currentTrackIndex ||
                !currentItem.isSameAs(playlist.getCurrentItem()))
            {
               // Not the current track
               resetSeekBar();
               updateControlButtons(false);
               stopBlinking();
               return;
            }

            // The state extra must name a PlaybackState constant; Enum.valueOf throws for any
            // other name and for null.
            AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateString);
            updateControlButtons(audioState == AudioService.PlaybackState.Playing);

            if (audioState == AudioService.PlaybackState.Playing)
            {
               updateSeekBar();

               stopBlinking();
               showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
            }
            else if (audioState == AudioService.PlaybackState.Paused)
            {
               startBlinking();
               showCacheStatus(CacheState.PAUSED);
            }
            else if (audioState == AudioService.PlaybackState.Stopped)
            {
               resetSeekBar();
               stopBlinking();
               showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
            }
            else if (audioState == AudioService.PlaybackState.Preparing)
            {
               stopBlinking();
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(currentTrackIndex);
                  if (item != null && item.isRemote() &&
                      (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
                  {
                     setStatusText(getString(R.string.buffering));
                  }
               }
            }
            // Go-to-current-track is refreshed only when playback starts.
            if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
            {
               updateGotoTrackItem();
            }
         }
         else if ("com.callara.broadcast.POSITION_CHANGED".equals(actionToHandle))
         {
            // Position updates for other files are ignored; for this file the bar, the label and
            // the stored position are updated together.
            String uri = intent.getStringExtra("com.callara.extra.FILE");
            if (!isCurrentFile(uri)) return;

            int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
            if (getSeekBar() != null)
            {
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            }

            if (audioCacheService != null)
            {
               // Save the seek position for this file
               audioCacheService.setLevel(uri, seekPosition);
            }
         }
         else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionToHandle))
         {
            // Not shown on this screen
         }
         else if ("com.callara.broadcast.TRACK_CHANGED".equals(actionToHandle))
         {
            int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
            // Follows the service to its new track of this playlist. The same index needs no
            // reload.
            if (newTrackIndex != currentTrackIndex && isPlaylistPlaying())
            {
               loadTrack(newTrackIndex);
            }
         }
         else if ("com.callara.broadcast.ERROR".equals(actionToHandle))
         {
            // Errors are shown only while the player is bound.
            if (audioService == null) return;

            showCacheStatus(CacheState.ERROR);
         }
      }
   }

   /**
    * Plays the shown track in the mode read from preferences.
    */
   final class PlayClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View view)
      {
         startPlayback(playbackMode);

         getActivityTitleForAnalytics();
      }
   }

   /**
    * Pauses only if the player is on the shown track.
    */
   final class PausePlaybackListener implements View.OnClickListener
   {
      @Override
      public void onClick(View view)
      {
         pausePlayback();
      }
   }

   /**
    * Shows download progress, cancellation and errors for the shown file; broadcasts for other
    * uris are ignored.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String actionToHandle = intent.getAction();
         if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(actionToHandle))
         {
            String file = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
            {
               long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
               long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
               // A known total gives an "x of y" text and a progress bar; a total of 0 gives only
               // the bytes received.
               if (total > 0)
               {
                  setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                  // Both values go through the same conversion, so the bar's max and progress stay
                  // in the same unit; once progress reaches the total the bar is hidden.
                  int progressKB = TimeFormatter.toProgressValue(progress);
                  int totalKB = TimeFormatter.toProgressValue(total);

                  if (downloadProgressBar == null)
                  {
                     downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                  }
                  if (downloadProgressBar != null)
                  {
                     downloadProgressBar.setMax(totalKB);
                     downloadProgressBar.setProgress(progressKB);

                     // Only display the download progress bar while downloading
                     downloadProgressBar.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                  }
               }
               else
               {
                  // Without a total the progress bar is not touched.
                  setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
               }
               updateMenuItems();
            }
         }
         else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(actionToHandle))
         {
            String file = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
            {
               showCacheStatus(CacheState.CANCELLED);
               hideDownloadProgress();
               updateMenuItems();
            }
         }
         else if ("com.callara.FileDownloader.broadcast.ERROR".equals(actionToHandle))
         {
            String file = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
            {
               String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
               // A non-empty error message is shown inside the error string; otherwise the generic
               // ERROR label is shown.
               if (errorMessage != null && errorMessage.length() > 0)
               {
                  setStatusText(context.getString(R.string.error_message, errorMessage));
               }
               else
               {
                  showCacheStatus(CacheState.ERROR);
               }

               // Hide the download progress bar
               hideDownloadProgress();

               updateMenuItems();
            }
         }
      }
   }

   /**
    * Reacts to cache service broadcasts about loading, downloads, deletion, cancellation, errors
    * and status changes for the shown file.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String actionToHandle = intent.getAction();
         if ("com.callara.AudioCache.broadcast.LOADED".equals(actionToHandle))
         {
            String filename = intent.getStringExtra("com.callara.extra.FILENAME");

            // Only the two cache files this screen selects trigger a menu refresh.
            if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38345_cache.dat")))
            {
               // One of our cache files has been loaded
               updateMenuItems();
            }
         }
         else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(actionToHandle))
         {
            String file = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
            {
               updateMenuItems();
            }
         }
         else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(actionToHandle) ||
                  "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(actionToHandle))
         {
            // DOWNLOADED and ALREADY_IN_CACHE are handled alike: hide progress, refresh the menus,
            // show DOWNLOADED and store the status.
            String file = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
            {
               // Hide the download progress
               hideDownloadProgress();

               updateMenuItems();
               showCacheStatus(CacheState.DOWNLOADED);

               if (audioCacheService != null && playlist != null)
               {
                  // -1 marks a player that does not hold this track. In that case only the status
                  // is saved and the stored position is kept.
                  int pos = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
                  if (pos != -1)
                  {
                     // Save the playback position into the cache together with the status
                     audioCacheService.setLevelWithStatus(file, pos, CacheState.DOWNLOADED);
                  }
                  else
                  {
                     // Save only the cache status and leave the old position where it is
                     audioCacheService.setStatus(file, CacheState.DOWNLOADED);
                  }
               }
            }
         }
         else if ("com.callara.AudioCache.broadcast.DELETED".equals(actionToHandle))
         {
            String file = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
            {
               setStatusText(context.getString(R.string.status_deleted));

               // Wait a while, and then set the cache status text back to whatever it should be
               if (handler != null)
               {
                  // Shows "deleted" first, then after 4.5 seconds replaces it with PLAYING, PAUSED
                  // or the file's cache state and refreshes the menus.
                  handler.postDelayed(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        // A player that is neither playing nor paused falls back to the cache's
                        // state, as when no player is bound.
                        if (audioService != null)
                        {
                           // If playing, then "Playing". If paused, then "Paused".
                           if (audioService.isPlaying())
                           {
                              showCacheStatus(CacheState.PLAYING);
                           }
                           else if (audioService.isPaused())
                           {
                              showCacheStatus(CacheState.PAUSED);
                           }
                           else if (audioCacheService != null)
                           {
                              showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                           }
                        }
                        else if (audioCacheService != null)
                        {
                           showCacheStatus(audioCacheService.getStatus(getCurrentFileUri()));
                        }
                        updateMenuItems();
                     }
                  }, 4500);        // after 4.5 seconds
               }

               // The toast appears straight away, while the status text changes only after the
               // delay.
               Toast.makeText(Podcast38345_Episode.this, context.getString(R.string.downloaded_file_deleted),
                              Toast.LENGTH_LONG).show();
            }
         }
         else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(actionToHandle))
         {
            // Same handling as the downloader's cancel, but the progress bar is left as it is.
            String file = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
            {
               showCacheStatus(CacheState.CANCELLED);
               updateMenuItems();
            }
         }
         else if ("com.callara.AudioCache.broadcast.ERROR".equals(actionToHandle))
         {
            String file = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
            {
               String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
               if (errorMessage != null && errorMessage.length() > 0)
               {
                  setStatusText(context.getString(R.string.error_message, errorMessage));
               }
               else
               {
                  showCacheStatus(CacheState.ERROR);
               }
               updateMenuItems();
            }
         }
         else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(actionToHandle))
         {
            // This action carries the uri under the FILE extra instead of FROM_URI.
            String file = intent.getStringExtra("com.callara.extra.FILE");
            if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
            {
               String statusString = intent.getStringExtra("com.callara.extra.STATUS");
               if (statusString != null)
               {
                  // The status extra must name a CacheState constant; valueOf throws for other
                  // names.
                  CacheState status = CacheState.valueOf(statusString);
                  showCacheStatus(status);
                  updateMenuItems();
               }
            }
         }
      }
   }
}
