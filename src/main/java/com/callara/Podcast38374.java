/*
 * Shows a podcast's episode list in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The episode list is either built
 * at once from resource arrays or loaded and expanded by the Podcast38374_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves, unbinds and unregisters
 * them, so service calls and broadcasts only reach the activity between those two callbacks. The
 * list's context menu, the buttons and the options menu turn user choices into service intents or
 * direct service calls, and CacheRefreshTask reconciles each track's cache state on a background
 * thread. Setting a track as a ringtone, notification or alarm runs a permission chain (system
 * write-settings, then storage) that keeps the pending request in permissionRequestCode and
 * permissionTrackIndex until it is answered.
 */
package com.callara;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

// class Podcast38374
public class Podcast38374 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
      PlaylistAdapter.ContextMenuListener
{
   /**
    * Returned as the analytics activity type, and lowercased by getEventName into the event name
    * "podcast_event".
    */
   private static final String EVENT_PREFIX = "Podcast";

   /**
    * Menu group ids that populateContextMenu assigns and onContextItemSelected switches on; the
    * menu item's id carries the track position, so the group alone must identify the action and
    * every value in both blocks has to stay distinct.
    */
   private static final int CONTEXT_GROUP_SET_AS_RINGTONE = 1;
   private static final int CONTEXT_GROUP_SET_AS_NOTIFICATION = 2;
   private static final int CONTEXT_GROUP_SET_AS_ALARM = 3;
   private static final int CONTEXT_GROUP_SHARE = 4;
   private static final int CONTEXT_GROUP_TRACK_INFO = 6;

   /**
    * Download and playback groups; STREAM and PLAY both lead to playTrack in
    * onContextItemSelected, and they differ only in which branch of populateContextMenu offers
    * them.
    */
   private static final int CONTEXT_GROUP_START_DOWNLOAD = 11;
   private static final int CONTEXT_GROUP_START_DOWNLOAD_BACKGROUND = 12;
   private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_GROUP_STREAM = 14;
   private static final int CONTEXT_GROUP_PLAY = 15;
   private static final int CONTEXT_GROUP_PAUSE = 16;
   private static final int CONTEXT_GROUP_STOP = 17;
   private static final int CONTEXT_GROUP_REWIND = 18;
   private static final int CONTEXT_GROUP_DELETE = 19;

   /**
    * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the "getting" id is an
    * indeterminate spinner whose onPrepareDialog starts the fetch, and it is removed once the
    * results dialog is shown.
    */
   private static final int DLG_TRACK_INFO = 2;
   private static final int DLG_GETTING_TRACK_INFO = 3;

   /**
    * The first three codes double as permission request codes and pick the ringtone type in
    * onRequestPermissionsResult; REQUEST_CODE_WRITE_SETTINGS is only used with
    * startActivityForResult, so onActivityResult can tell the settings screen's return apart from
    * other results.
    */
   private static final int REQUEST_CODE_SET_AS_RINGTONE = 1;
   private static final int REQUEST_CODE_SET_AS_NOTIFICATION = 2;
   private static final int REQUEST_CODE_SET_AS_ALARM = 3;
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

   /**
    * Preference key for the first fully visible row, written by saveListState and read by
    * restoreListPosition; both use getPreferences, so the value is kept per activity.
    */
   private static final String KEY_PLAYLIST_INDEX = "listIndex";

   /**
    * KEY_PLAYER_STATE and KEY_CURRENT_TRACK go to preferences in saveListState; the other keys are
    * Bundle keys written in onSaveInstanceState and read back in onCreate.
    */
   private static final String KEY_PLAYER_STATE = "playerState";
   private static final String KEY_CURRENT_TRACK = "currentTrack";
   private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
   private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   private static final String KEY_STATUS_TEXT = "StatusText";

   /**
    * When true, populateContextMenu offers "download and play" and "download" for remote tracks
    * that are not yet in the cache.
    */
   private static boolean offlineDownloadsEnabled;

   /**
    * Shared by every instance of this activity; isParentReachable asks it whether the parent can
    * be reached.
    */
   private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

   /**
    * -1 marks "not looked up yet"; onCreate fills it from ResourceLookup.getId, and the share
    * fallbacks turn it into text with ResourceLookup.getName.
    */
   int toolbarColor = -1;

   /**
    * Last text passed to setTrackTitle, including player error messages; it is saved in the Bundle
    * and put back on screen in onCreate, so an error stays visible after rotation.
    */
   private String statusText;

   // binding to the audio service and its broadcaster
   private AudioService audioService;
   /**
    * audioBound is set by onServiceConnected; audioBindRequested blocks a second bindService from
    * onStart while a bind is in flight. onStop clears both after unbinding.
    */
   private boolean audioBound = false;
   private boolean audioBindRequested = false;
   /**
    * A null receiver means it is not registered: onStart creates and registers only the null ones,
    * and onStop unregisters and nulls them again.
    */
   private AudioServiceReceiver audioServiceReceiver;

   // binding to the audio cache service and its broadcaster
   private boolean cacheServiceBound;
   /**
    * Set when onStart starts and binds the cache service, so a second onStart before the
    * connection arrives does not repeat it; onStop clears it together with cacheServiceBound.
    */
   private boolean cacheServiceStarted;
   private AudioCacheService cacheService;
   private AudioCacheServiceReceiver cacheServiceReceiver;

   // setting a track as ringtone, and its broadcaster
   private SetRingtoneReceiver ringtoneReceiver;

   // managing the playlist, and its broadcaster
   private PlaylistManagerReceiver playlistManagerReceiver;

   // broadcasting to activity from services
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Most recent refresh started by startCacheRefresh; each call replaces the reference with a new
    * task, and onStop cancels the one held here.
    */
   private CacheRefreshTask cacheRefreshTask;

   /**
    * Inflated once per dialog creation in onCreateDialog; onPrepareDialog fills its rows and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info dialog, saved on rotation and applied after the
    * description is laid out; it is reset to 0 each time fresh info is shown.
    */
   int trackInfoScrollY;
   /**
    * Row texts for the track info dialog, filled by setTrackInfo or by the TrackInfoListener in
    * onPrepareDialog; a null or empty value hides that row together with its heading and divider.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched; it is saved as a Parcelable while non-null, and on
    * restore onCreate treats it as "viewing details" and reloads the playlist with a max age of 0.
    */
   AudioItem trackInfoItem;

   // fetches the details shown in the track info dialog
   TrackInfoTask trackInfoTask;

   // stream URL that is not queried again for status info
   volatile String lastBadHtml;

   /**
    * True when the track resource arrays need expanding by the playlist manager; it decides
    * whether onCreate loads or builds the list, whether onRestart reloads, and whether onStop
    * saves.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track starts as soon as both the playlist and the audio service are
    * ready; the service connection and refreshAdapter both consume it.
    */
   private boolean pendingAutoPlay;
   /**
    * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
    */
   private boolean retainingInstance;

   /**
    * Created in onCreate; the service connections, receivers and onStop call
    * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh action found in onCreateOptionsMenu, null when refresh is not offered or the menu is
    * not built yet; startProgressWhenReady keeps a spinner request made while it was null so that
    * onCreateOptionsMenu can replay it.
    */
   private MenuItem refreshMenuItem;
   private boolean startProgressWhenReady;
   /**
    * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is on screen; its OK button and cancel listener clear it,
    * and it is saved so onPrepareDialog refills the rows after rotation.
    */
   boolean showingTrackInfo;

   /**
    * The activity's episode list; when the bound service already holds the same playlist, this
    * field is switched to the service's instance so both see one current index and playback state.
    */
   private Playlist playlist;
   private CacheSnapshot cacheStatus;
   /**
    * Views looked up lazily by id; onStop nulls trackTitleView and seekBar so they are found again
    * after the activity restarts.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   /**
    * Updated by onToolbarSwatchReady, which ignores a swatch of -1.
    */
   private int toolbarSwatch;

   // ringtone type and track waiting for a permission answer
   private int permissionRequestCode = -1, permissionTrackIndex = -1;

   /**
    * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
    */
   private PlayerType streamMode = PlayerType.STREAM;
   /**
    * Reused by setRepeatMode, so repeated taps replace the text of one toast instead of queueing
    * several.
    */
   private Toast toast = null;

   private int unsetMarkerA = 0xDFFFFFFF;
   private int unsetMarkerB = 0xDFFFFFFF;

   /**
    * Gate the three "set as" context actions in onContextItemSelected; when one is false its
    * selection does nothing.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotification = false;
   private boolean canSetAlarm = false;

   /**
    * shareInContextMenu adds the share entry to each row's menu and allows its handling;
    * shareInOptionsMenu keeps the share action pinned in the toolbar, otherwise it is removed from
    * the menu.
    */
   private boolean shareInContextMenu = true;
   private boolean shareInOptionsMenu = true;

   /**
    * Visibility the blink runnable applies next; it flips on every tick.
    */
   private boolean blinkVisible = false;
   /**
    * Bound to the thread that constructs the activity; background callbacks post dialog changes
    * through it so they run on the UI thread.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Display rotation recorded at the end of onCreate.
    */
   private int lastRotation = -1;
   /**
    * Track to start, taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
    * means none.
    */
   private int autoPlayTrackIndex = -1;

   /**
    * On connect, shares one playlist object with the service: if the service already holds a
    * non-empty copy of this playlist the activity adopts the service's instance, and if the
    * service holds nothing it receives the activity's list.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder is a ServiceBinder whose reference may already be cleared, so audioService
         // can be null and the block below checks for it.
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         audioBound = true;
         updateSeekBar();

         if((playlist != null) && (audioService != null))
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A null or empty service playlist gets ours; a non-empty one is only adopted when
            // isSamePlaylist matches, and a different non-empty playlist is left in the service
            // unchanged.
            if((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               if(playlist.isSamePlaylist(servicePlaylist))
               {
                  // Adopting the service's instance keeps its current index and playback state,
                  // and the adapter is pointed at the same object so rows show them.
                  playlist = servicePlaylist;
                  // Player type 2 is the same value every intent from this activity carries in its
                  // PLAYER_TYPE extra.
                  audioService.playerType = 2;
                  audioService.setActive(isAudioEnabled());
                  isAudioEnabled();

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if(adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setActive(isAudioEnabled());
            }
            isAudioEnabled();
            // The cache states of the tracks depend on what the service is playing, so they are
            // reconciled now that the service is known.
            startCacheRefresh();

            // An explicit index from the launching intent wins over the generic request for the
            // first track; both are cleared here so refreshAdapter does not start the track a
            // second time.
            if(autoPlayTrackIndex >= 0)
            {
               playTrack(autoPlayTrackIndex);
               autoPlayTrackIndex = -1;
               pendingAutoPlay = false;
            }
            else if(pendingAutoPlay)
            {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }
         // Rebuilds the options menu so the "go to current track" item reflects the service's
         // playlist.
         supportInvalidateOptionsMenu();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its last reference, and playTrack rebinds
         // when it sees audioBound false.
         audioBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheServiceBound = true;
         // Selects the shared cache file and preloads this activity's own file;
         // AudioCacheServiceReceiver reacts to a LOADED broadcast for either name by refreshing
         // the cache states.
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.preloadFile("Podcast38374_cache.dat");
         isAudioEnabled();

         // The cache service is only marked active when it holds this very playlist, so another
         // screen's playback is left alone.
         if((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()))
         {
            audioService.setActive(true);
         }

         // The adapter reads download states from the cache service to draw each row, so it gets
         // the new reference before the refresh redraws.
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if(adapter != null)
         {
            adapter.setCacheService(cacheService);
         }
         startCacheRefresh();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // The adapter is detached from the cache so rows stop querying a service that is gone.
         cacheServiceBound = false;
         cacheStatus = null;
         isAudioEnabled();

         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if(adapter != null)
         {
            adapter.setCacheService(null);
         }
      }
   };

   // toggles the current time display on and off
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if(currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   // moves the seek bar along while a track plays
   private Runnable seekBarUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if(audioService != null)
         {
            if(seekBar != null)
            {
               int position = audioService.getCurrentPosition();

               // A position of -1 means no position is known: the time reads "0:00" and the bar,
               // whose range starts at 0, is pinned at its start.
               if(position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(formatTime(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if(audioService.isPlaying())
               {
                  seekBar.postDelayed(Podcast38374.this.seekBarUpdater, 1000L);
               }
               return;
            }
            updateSeekBar();
         }
      }
   };

   /**
    * Wraps the play intent in a service PendingIntent; with flags 0 an equal intent under the same
    * request code returns the existing pending intent with its old extras, so each call needs a
    * new request code.
    */
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                String title, int requestCode)
   {
      return PendingIntent.getService(context, requestCode,
         createPlayIntent(context, playlist, trackIndex, title), 0);
   }

   /**
    * PLAY intent for AudioService carrying the track index, player type 2, the playlist id when
    * known, the playlist manager's action prefix, an optional non-empty title, and a pending LOAD
    * intent for Podcast38374_playlist.json.
    */
   private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
   {
      Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

      if(playlist != null)
      {
         intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
      }
      intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
         Podcast38374_PlaylistManager.getActionPrefix());

      if((title != null) && !title.isEmpty())
      {
         intent.putExtra("com.callara.extra.TITLE", title);
      }

      // A fresh request code from IdGenerator keeps this nested pending intent from matching an
      // earlier one.
      Intent loadIntent = Podcast38374_PlaylistManager.createLoadIntent(context, "Podcast38374_playlist.json");
      intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
         PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
      return intent;
   }

   /**
    * Builds the "listening to" text for a track: title with its details, then the URL.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String text = "";

      if(item != null)
      {
         String title = item.title;

         if((title != null) && (title.length() > 0))
         {
            String artist = item.artist;
            String album = item.album;
            String date = item.date;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasDate = (date != null) && (date.length() > 0);

            // Parentheses are added only when at least one detail is present; the comma goes
            // between details, so a date alone follows the "(" directly.
            if(hasArtist || hasAlbum || hasDate)
            {
               String details = title + " (";

               if(hasArtist)
               {
                  details = details + artist;

                  if(hasAlbum)
                  {
                     details = details + ", " + album;
                  }
                  if(hasDate)
                  {
                     // The date string is parsed by DateParser and shown as an abbreviated date in
                     // the device's format.
                     Date parsed = DateParser.parse(date);
                     details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if(!hasAlbum)
               {
                  if(hasDate)
                  {
                     Date parsed = DateParser.parse(date);
                     details = details + DateUtils.formatDateTime(this, parsed.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else
               {
                  details = details + album;

                  if(hasDate)
                  {
                     Date parsed = DateParser.parse(date);
                     details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               title = details + ")";
            }
            // The title (with its details) and the URI are separated by one space.
            text = ((title.length() > 0) ? title + " " : title) + item.uri;
         }
         else
         {
            String url = item.uri;

            if((url != null) && (url.length() > 0))
            {
               text = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, text);
   } // buildNowPlayingText

   /**
    * Asks for WRITE_EXTERNAL_STORAGE if needed, then sets the track as requested.
    * @param requestCode one of the REQUEST_CODE_SET_AS_ constants
    * @param trackIndex the track to set
    */
   private void requestStoragePermissionThenSet(int requestCode, int trackIndex)
   {
      // The pending request is stored first because the rationale dialog's lambda and
      // onRequestPermissionsResult read it later.
      this.permissionRequestCode = requestCode;
      this.permissionTrackIndex = trackIndex;

      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED)
      {
         // When Android asks for an explanation, the system prompt only appears after OK; the
         // negative button, any other button and cancelling all drop the pending request.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               (dialog, which) ->
               {
                  switch(which)
                  {
                     case DialogInterface.BUTTON_NEGATIVE:
                        this.permissionRequestCode = -1;
                        this.permissionTrackIndex = -1;
                        break;

                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(this,
                           new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, this.permissionRequestCode);
                        break;

                     default:
                        this.permissionRequestCode = -1;
                        this.permissionTrackIndex = -1;
                        break;
                  }
               }, dialog ->
               {
                  this.permissionRequestCode = -1;
                  this.permissionTrackIndex = -1;
               });
            return;
         }
         // The system prompt answers in onRequestPermissionsResult, which uses
         // permissionTrackIndex stored above.
         ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         return;
      }

      // Permission is already held, so the track is set at once and the pending request is
      // cleared; a request code outside the three known ones does nothing.
      switch(requestCode)
      {
         case REQUEST_CODE_SET_AS_RINGTONE:
            setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case REQUEST_CODE_SET_AS_NOTIFICATION:
            setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case REQUEST_CODE_SET_AS_ALARM:
            setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
      }
      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
   } // requestStoragePermissionThenSet

   /**
    * Asks the playlist manager service to load the saved JSON list, passing maxAge as the
    * MAX_AGE_MILLISECS extra; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
    * PlaylistManagerReceiver, and the latter starts expandPlaylist.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent loadIntent = new Intent("com.callara.Podcast38374.PlaylistManager.action.LOAD",
         null, this, Podcast38374_PlaylistManager.class);
      loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38374_playlist.json");
      loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   } // loadPlaylist

   /**
    * Clears the fetch state and shows the track info dialog on the UI thread.
    */
   private void showTrackInfo(final AudioItem item, final StreamInfo info)
   {
      // The fetch fields are cleared where this is called, which may be a background callback,
      // while the dialog swap is posted to the UI thread.
      trackInfoTask = null;
      trackInfoItem = null;

      if(uiHandler != null)
      {
         uiHandler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // The spinner is removed before the results dialog is shown, so both are never open
               // together.
               removeDialog(DLG_GETTING_TRACK_INFO);
               setTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DLG_TRACK_INFO);
               differsFromLastBadHtml(item.uri);
            }
         });
      }
   } // showTrackInfo

   /**
    * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" in the
    * "com.callara.SoundBoardActivity" preferences, and toasts the text only when it is non-empty;
    * the options menu passes null, so it shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
   {
      if(audioService != null) audioService.setRepeatMode(repeatMode);

      if(playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);

      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if(editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes the preference synchronously before returning.
            editor.commit();
         }
      }

      if((toastText != null) && (toastText.length() > 0))
      {
         if((toastText != null) && (toastText.length() > 0))
         {
            if(toast == null)
            {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
               toast.setText(toastText);
               toast.show();
            }
         }
      }
   } // setRepeatMode

   /**
    * Fills the track info fields from the item and, for streams, the server status.
    */
   private void setTrackInfo(AudioItem item, StreamInfo info)
   {
      String shoutcast;

      // The empty info is recognised by reference to the instance StreamInfo.empty() returns; for
      // a real status, the title gets the song title after a blank line and the status text lists
      // online state, listeners, peak, maximum and bitrate, one per line.
      if((info != null) && (info != StreamInfo.empty()))
      {
         String lineSeparator = System.getProperty("line.separator");
         trackInfoTitle = (info.getSongTitle().length() > 0)
            ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
         shoutcast = new StringBuilder()
            .append(getString((info.status != 0) ? R.string.metadata_status_online
               : R.string.metadata_status_offline)).append(lineSeparator)
            .append(getString(R.string.metadata_current_listeners,
               Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
            .append(getString(R.string.metadata_peak_listeners,
               Integer.valueOf(info.peakListeners))).append(lineSeparator)
            .append(getString(R.string.metadata_max_listeners,
               Integer.valueOf(info.maxListeners))).append(lineSeparator)
            .append(getString(R.string.metadata_bitrate,
               Integer.valueOf(info.bitrate))).toString();
      }
      else
      {
         // Without stream status the dialog shows only the item's title and description.
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      // Artist, album and year are cleared, so onPrepareDialog hides those rows for items shown
      // through this method.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   } // setTrackInfo

   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      // Both buttons share one listener that tells them apart by the "which" value; the cancel
      // listener covers back and outside taps.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   private static boolean updateSeekBar()
   {
      return false;
   }

   private boolean cacheFileExists(AudioCacheService service, String fileName)
   {
      // False for a null service or a null or empty file name; otherwise true only when the path
      // from getFilePath exists on disk.
      return (service != null) && (fileName != null) && (fileName.length() > 0)
         && new File(service.getFilePath(fileName)).exists();
   }

   private boolean differsFromLastBadHtml(String url)
   {
      // False for a null URL or for the stream whose status last came back empty, which
      // onPrepareDialog uses to skip querying that stream again.
      return (url != null) && !url.equals(lastBadHtml);
   }

   private static String formatTime(int millis)
   {
      return TimeFormatter.formatTime(millis);
   }

   /**
    * Open Settings to turn on the WRITE_SETTINGS permission; the answer arrives at onActivityResult.
    * @param permissionRequestCode number the storage permission request should use
    * @param trackIndex the track to set as requested
    */
   private void requestWriteSettingsThenSet(final int permissionRequestCode, int trackIndex)
   {
      this.permissionRequestCode = permissionRequestCode;
      this.permissionTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         (dialog, which) ->
         {
            switch(which)
            {
               case DialogInterface.BUTTON_NEGATIVE:
                  this.permissionRequestCode = -1;
                  this.permissionTrackIndex = -1;
                  break;

               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The "package:" URI opens the settings entry of this application's own package.
                  intent.setData(Uri.parse("package:com.callara"));
                  startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                  // response arrives at onActivityResult
                  break;

               default:
                  this.permissionRequestCode = -1;
                  this.permissionTrackIndex = -1;
                  break;
            }
         }, dialog ->
         {
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
         });
   }

   /**
    * Hands the playlist to the audio service, keeping the service's current track and state.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Hands a new list to the service while keeping what it plays. If the service holds a
      // different playlist it is left alone; for the same playlist the current track is found
      // again in the new list, first by the item itself and then by its URI.
      if((audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if(servicePlaylist != null)
         {

            // An equal playlist needs no index work; only its playback state is copied below.
            if(!servicePlaylist.isEqualTo(playlist))
            {
               if(!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();

               // The service's index is trusted only when it still points at the item the service
               // reports as current; otherwise, for example with the playing episode now at
               // position 4 of the new list, the lookup sets index 4.
               if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem current = audioService.getCurrentItem();

                  if(current != null)
                  {
                     index = newPlaylist.indexOf(current);

                     if(index == -1)
                     {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  }
                  else index = -1;
               }

               // An index of -1, or one beyond the new list, leaves the new playlist's own current
               // index unchanged.
               if(newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes over the service's playback state so the rows show the right play
            // or pause state.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   } // syncServicePlaylist

   private void setTrackTitle(String title)
   {
      // Stored before the view lookup so the text is saved even when the view is not found.
      statusText = title;

      if(trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if(trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   private static boolean updateNowPlayingText()
   {
      return false;
   }

   /**
    * Sets the current index, takes the item from the adapter, hands the playlist to the service
    * and starts the PLAY action; nothing is sent when the adapter has no item at that position or
    * no service is known.
    */
   private void playTrack(int index)
   {
      if(playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

      if((item != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setActive(true);

         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playIntent.putExtra("com.callara.extra.TRACK_INDEX", index);

         // A saved cache position of 0 or more makes the service resume there through the SEEK_TO
         // extra; a negative position starts from the beginning.
         if(cacheService != null)
         {
            int position = cacheService.getPosition(item.uri);

            if(position >= 0)
            {
               playIntent.putExtra("com.callara.extra.SEEK_TO", position);
            }
         }
         startService(playIntent);
         // Dropped so the title view is looked up again the next time it is set.
         trackTitleView = null;

         // audioService can still be set after onServiceDisconnected cleared audioBound, so the
         // play intent is also used to bind again.
         if(!audioBound)
         {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   } // playTrack

   private void setTrackAs(int trackIndex, int ringtoneType)
   {
      // Checks run in this order: storage mounted, playlist present, valid index, not a live
      // stream, and telephony for the ringtone type; each failure shows its own toast, and success
      // hands the item, folder and type to SetRingtoneService.
      if(isExternalStorageMounted())
      {
         if(playlist != null)
         {
            AudioItem item = (!playlist.isValidIndex(trackIndex)) ?
               null : playlist.getItem(trackIndex);

            if(item != null)
            {
               if(item.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                     getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               // no ringtones on devices without telephony
               else if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
         getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   } // setTrackAs

   private static boolean isAudioEnabled()
   {
      return true;
   }

   private static Playlist.RepeatMode getSavedRepeatMode()
   {
      return Playlist.RepeatMode.OFF;
   }

   private String getRingtoneTypeName(int ringtoneType)
   {
      int res;

      // Only the three RingtoneManager types used by setTrackAs map to names; any other value
      // throws IllegalArgumentException.
      switch(ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;

         case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;

         case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;

         default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(res);
   }

   private static boolean updatePlaylistInfo()
   {
      return false;
   }

   private static String getEventName()
   {
      // "Podcast" lowercased plus "_event" gives "podcast_event".
      return EVENT_PREFIX.toLowerCase() + "_event";
   } // getEventName

   private void expandPlaylist()
   {
      // Publishes an empty playlist shell through setCurrentPlaylist and sends EXPAND with the
      // four resource arrays, so the manager fills the shell and saves it afterwards; the spinner
      // runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
      Intent expandIntent = new Intent("com.callara.Podcast38374.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Podcast38374_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      // Same id, item class and settings as the list onCreate builds from resources.
      builder.id = "Podcast38374/podcast_playlist_27";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.shuffleMode = getPlayOrder();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.itemClassName = "com.callara.Podcast38374_Episode";
      Playlist unexpanded = builder.build();
      Podcast38374_PlaylistManager.setCurrentPlaylist(unexpanded);

      expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
         R.array.Podcast38374_track_files);
      expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Podcast38374_track_titles);
      expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Podcast38374_track_descriptions);
      expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Podcast38374_track_types);
      expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38374_playlist.json");
      // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
      // call savePlaylist.
      expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      startRefreshSpinner();
   } // expandPlaylist

   /**
    * Updates the track listing's Adapter, then restores its list position and starts playing
    * a pending auto-play track.
    */
   private void refreshAdapter()
   {
      // Can be called before the list view exists; nothing happens then.
      if(recyclerView == null) return;

      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if(adapter == null)
      {
         // The activity is passed three times: as context, as episode click listener and as
         // context menu listener.
         adapter = new PlaylistAdapter(this, this, this,
            playlist, cacheService, R.layout.podcast_list_row_podcast38374);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter podcastAdapter = (PlaylistAdapter)adapter;

         if(podcastAdapter != null)
         {
            podcastAdapter.setPlaylist(playlist);

            if(cacheService != null)
            {
               podcastAdapter.setCacheService(cacheService);
            }
         }
      }
      // Scrolls back to the row saved in preferences each time the data changes.
      restoreListPosition();

      // Auto-play here only starts a track when the service is stopped, or is paused on some
      // other playlist; otherwise the service is left as it is and the request is dropped.
      if((playlist != null) && (audioService != null))
      {
         // Pending auto-play requests are cleared whether or not a track was started; without
         // either request the method returns and leaves the flags alone.
         if(autoPlayTrackIndex >= 0)
         {
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean preparingOrOther = audioService.isStopped() || (audioService.isPaused() && !playingThis);

            if(preparingOrOther)
            {
               playTrack(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
         }
         else if(pendingAutoPlay)
         {
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean preparingOrOther = audioService.isStopped() || (audioService.isPaused() && !playingThis);

            if(preparingOrOther)
            {
               playTrack(0);
            }
         }
         else return;

         pendingAutoPlay = false;
      }
   } // refreshAdapter

   /**
    * Obtains the shuffle mode for the playlist.
    * @return value to assign to shuffleMode
    */
   private Playlist.ShuffleMode getPlayOrder()
   {
      Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;

      if(playOrder == null)
      {
         if(playlist != null)
         {
            playOrder = playlist.shuffleMode;
         }
         else if(audioService != null)
         {
            playOrder = audioService.getShuffleMode();
         }
         else playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return playOrder;
   }

   /**
    * Scrolls to the saved list index.
    */
   private void restoreListPosition()
   {
      // getPreferences keeps one file per activity, and a missing entry scrolls to the top row.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if(preferences != null)
      {
         int position = preferences.getInt(KEY_PLAYLIST_INDEX, 0);

         if(layoutManager != null)
         {
            layoutManager.scrollToPosition(position);
         }
      }
   } // restoreListPosition

   private void setCurrentTime(String text)
   {
      // Looked up lazily, since onStop drops view references and the view may not be laid out yet.
      if(currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if(currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * Saves the topmost visible list position, along with the player's state (Playing, etc.)
    * and the current track.
    */
   private void saveListState()
   {
      if(layoutManager != null)
      {
         // No completely visible row (an empty list, or a row taller than the screen) gives -1,
         // which is stored as 0.
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();

         if(position == -1) position = 0;
         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

         if(preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
               editor.putInt(KEY_PLAYLIST_INDEX, position);

               if(playlist != null)
               {
                  // The playback state is stored by enum name next to the current index, with -1
                  // for no current track.
                  editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                  editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   } // saveListState

   private boolean isCurrentPlaylistPlaying()
   {
      // True whenever the service holds the same playlist, whether it is playing, paused or
      // stopped; prev, next and the receivers rely on this to decide who drives the list.
      return (audioService != null) &&
         (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private boolean canWriteSettings()
   {
      // Write-settings access needs Settings.System.canWrite from API 23 on; earlier releases
      // grant it at install, so the check passes.
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
   }

   private void startCacheRefresh()
   {
      // Each call starts a new task; on current platforms AsyncTask.execute runs tasks one at a
      // time, so overlapping requests queue rather than run at once.
      cacheRefreshTask = new CacheRefreshTask();

      if(cacheRefreshTask != null)
      {
         cacheRefreshTask.execute(new Void[0]);
      }
   }

   /**
    * Indicates whether a telephony module is present on the device.
    * @return true if a phone is present, false if not.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

      // A missing TelephonyManager counts as having a phone, so the ringtone is refused only when
      // the phone type is reported as none.
      return (telephonyManager == null) ? true : (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private static boolean isExternalStorageMounted()
   {
      // A read-only mount is not MEDIA_MOUNTED, so it counts as unavailable here.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private void startRefreshSpinner()
   {
      // Expanding the refresh item's action view shows the progress spinner; when the menu is not
      // built yet the request is remembered and onCreateOptionsMenu calls this again.
      if(refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   private void stopRefreshSpinner()
   {
      if(refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Clearing the flag stops onCreateOptionsMenu from starting the spinner again after the work
      // has finished.
      startProgressWhenReady = false;
   }

   private void savePlaylist()
   {
      // The SAVE intent only names the file; the list itself goes through setCurrentPlaylist,
      // which has to happen before the service handles the intent.
      Intent saveIntent = new Intent("com.callara.Podcast38374.PlaylistManager.action.SAVE",
         null, this, Podcast38374_PlaylistManager.class);
      saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38374_playlist.json");
      Podcast38374_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   } // savePlaylist

   @Override
   public void onEpisodeClick(int position)
   {
      // Negative positions, such as a row no longer in the list, are ignored.
      if(position < 0) return;

      Intent goIntent = new Intent(this, Podcast38374_Episode.class);
      goIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      goIntent.putExtra("TRACK_INDEX", position);
      // The episode screen receives the playlist through the manager's static current playlist and
      // only the index through the intent.
      Podcast38374_PlaylistManager.setCurrentPlaylist(playlist);

      ActivityLauncher launcher = new ActivityLauncher(this, goIntent);
      // The launch goes through AdLoader, which may show an interstitial before ActivityLauncher
      // starts the episode screen.
      AdLoader.showInterstitial(this, launcher);
   } // onPlaylistItemClick

   @Override
   /**
    * Called by the Adapter when creating its context menu.  The options below must be
    * consistent with those in onContextItemSelected.
    * @param menu context menu to add to
    * @param position position of clicked item
    */
   public void populateContextMenu(ContextMenu menu, int position)
   {
      // Positions outside the playlist get no menu at all; without a cache service only the share
      // entry can be added.
      if((playlist == null) || !playlist.isValidIndex(position)) return;

      AudioItem item = playlist.getItem(position);

      if(item != null)
      {
         menu.setHeaderTitle(item.title);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if(cacheService != null)
      {
         // playingThis requires the service to hold this playlist and this row to be its current
         // track.
         boolean enabled, playingThis = (audioService != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(position);

         // remote track that isn't downloaded yet
         if((item != null) && item.isRemote() && !item.isLocalFile() &&
            !cacheService.isDownloaded(item.uri))
         {
            if(offlineDownloadsEnabled)
            {
               CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);
               // Downloading is offered only for a track that is not queued, downloading,
               // downloaded or playing.
               enabled = (downloadState != CacheItem.CacheState.QUEUED)
                  && (downloadState != CacheItem.CacheState.DOWNLOADING)
                  && (downloadState != CacheItem.CacheState.DOWNLOADED)
                  && (downloadState != CacheItem.CacheState.PLAYING);

               if(enabled)
               {
                  // no download-and-play while the file is streaming
                  if(cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                  {
                     menu.add(CONTEXT_GROUP_START_DOWNLOAD, position, 0,
                        R.string.audio_context_menu_download_and_play);
                  }

                  menu.add(CONTEXT_GROUP_START_DOWNLOAD_BACKGROUND, position, 0,
                     R.string.audio_context_menu_download);
               }
            }

            enabled = cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;

            if(enabled)
            {
               menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0,
                  R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
            // Streaming is offered unless the track is already streaming, downloading, downloaded
            // or playing; this branch never adds a PLAY entry.
            enabled = (streamState != CacheItem.CacheState.STREAMING)
               && (streamState != CacheItem.CacheState.DOWNLOADING)
               && (streamState != CacheItem.CacheState.DOWNLOADED)
               && (streamState != CacheItem.CacheState.PLAYING);

            if(enabled)
            {
               menu.add(CONTEXT_GROUP_STREAM, position, 0,
                  R.string.audio_context_menu_stream);
            }
            if(playingThis && audioService.isPlaying())
            {
               menu.add(CONTEXT_GROUP_PAUSE, position, 0,
                  R.string.audio_context_menu_pause);
            }
            // Stop needs the track playing or paused; rewind needs a player position above 0 or,
            // for other tracks, a saved cache position above 0.
            if(playingThis && (audioService.isPlaying() ||
               audioService.isPaused()))
            {
               menu.add(CONTEXT_GROUP_STOP, position, 0,
                  R.string.audio_context_menu_stop);

               if((audioService != null) && (audioService.getCurrentPosition() > 0))
               {
                  menu.add(CONTEXT_GROUP_REWIND, position, 0,
                     R.string.audio_context_menu_rewind);
               }
            }
            else if(cacheService.getPosition(item.uri) > 0)
            {
               menu.add(CONTEXT_GROUP_REWIND, position, 0,
                  R.string.audio_context_menu_rewind);
            }
         }
         else
         {
            // This branch reads the playlist's own playback state, which is the service's state
            // when the activity adopted the service's instance.
            AudioService.PlaybackState playbackState = playlist.playbackState;

            if(playingThis && playbackState == AudioService.PlaybackState.Playing)
            {
               /*
               * Nothing to add to the menu while this track is playing.
               */
            }
            else
            {
               menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }

            if(playingThis)
            {
               if((playbackState == AudioService.PlaybackState.Playing) ||
                  (playbackState == AudioService.PlaybackState.Preparing))
               {
                  menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
               }
               if(playbackState != AudioService.PlaybackState.Stopped)
               {
                  menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
               }

               if((audioService != null) && (audioService.getCurrentPosition() > 0))
               {
                  menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
               }
            }
            else if(cacheService.getPosition(item.uri) > 0)
            {
               menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
            // Deleting is offered only for a track whose file is in the cache.
            if(item != null && cacheService.isDownloaded(item.uri))
            {
               menu.add(CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
         }
      }
      // Share is added last and does not depend on the cache service.
      if(shareInContextMenu)
      {
         menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
   } // onPlaylistItemContextMenu

   @Override
   protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast38374_activity_title); }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return EVENT_PREFIX;
   }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The base class reads the parent activity class names from this resource array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable() { return reachabilityChecker.isReachable(this, "material"); }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      /*
      * The result carries no outcome, so the permission is tested again here.
      */
      if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
      {
         // The settings screen returns no useful result code, so the permission is checked again;
         // the chain continues to the storage step only while a request is pending.
         if(canWriteSettings())
         {
            if((permissionRequestCode != -1) &&
               (permissionTrackIndex != -1))
            {
               requestStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
            }
         }
         else // denied authorization
         {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      }
      // Every result, including this one, is passed on to the base class.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if(view == null) return;

      // Play, pause and stop go to the service only while it is known; prev and next drive the
      // service when it holds this playlist and otherwise only move the local cursor and redraw
      // the list.
      int id = view.getId();
      Intent controlIntent;

      if(id == R.id.play)
      {
         if(audioService != null)
         {
            // The playlist is handed over again before PLAY so the service plays this list,
            // starting at the current index or 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            controlIntent.putExtra("com.callara.extra.TRACK_INDEX",
               (playlist != null) ? playlist.getCurrentIndex() : 0);
            controlIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            startService(controlIntent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if(id == R.id.pause)
      {
         if(audioService != null)
         {
            controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(controlIntent);
         }
      }
      else if(id == R.id.stop)
      {
         if(audioService != null)
         {
            controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(controlIntent);
         }
      }
      else if(id == R.id.prev)
      {
         if(isCurrentPlaylistPlaying())
         {
            controlIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(controlIntent);
         }
         else if(playlist != null)
         {
            // Without the service driving this list, only the highlighted row changes; nothing
            // starts playing.
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if(id == R.id.next)
      {
         if(isCurrentPlaylistPlaying())
         {
            controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(controlIntent);
         }
         else if(playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if(id == R.id.indicator_shuffle)
      {
         final Playlist.ShuffleMode playOrder = getPlayOrder();
         String message;

         if(playOrder == Playlist.ShuffleMode.SEQUENTIAL)
         {
            Playlist.ShuffleMode newPlayOrder = Playlist.ShuffleMode.SHUFFLE;
            message = getString(R.string.audio_shuffle_is_on);
         }
         else
         {
            Playlist.ShuffleMode newPlayOrder = Playlist.ShuffleMode.SEQUENTIAL;
            message = getString(R.string.audio_shuffle_is_off);
         }
      }
      else if(id == R.id.indicator_repeat)
      {
         // A missing playlist counts as OFF, so the first tap turns on single-track repeat.
         Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         String message;

         // The repeat mode advances from the playlist's current mode: off, single track, all
         // tracks, then off again.
         switch(repeatMode)
         {
            case OFF:
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               message = getString(R.string.repeating_current_song);
               setRepeatMode(repeatMode, message);
               break;

            case ONE_TRACK:
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               message = getString(R.string.repeating_all_songs);
               setRepeatMode(repeatMode, message);
               break;

            case ALL_TRACKS:
               repeatMode = Playlist.RepeatMode.OFF;
               message = getString(R.string.repeat_is_off);
               setRepeatMode(repeatMode, message);
               break;

            default:
               break;
         }
      }
   } // onClick

   /**
    * Items of the list's context menu carry one of the CONTEXT_GROUP_ constants as their group
    * and the track position as their id.
    * @param item context menu item that was selected
    * @return true if the item was processed, false if not
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position, groupId;

      // The menu item id is the track position set in populateContextMenu, and -1 means the item
      // did not come from that menu.
      position = item.getItemId();  // see menu.add() calls in onPlaylistItemContextMenu

      if(position == -1)
      {
         return super.onContextItemSelected(item);
      }
      groupId = item.getGroupId();
      // Cases that need a service action without a bound service fill controlIntent, and it is
      // started once after the switch.
      Intent controlIntent = null;
      boolean playingThis;

      switch(groupId)
      {
         case CONTEXT_GROUP_TRACK_INFO:
            if(playlist != null)
            {
               AudioItem infoItem = playlist.getItem(position);

               if(infoItem != null)
               {
                  // The spinner dialog's onPrepareDialog reads this item and starts the fetch.
                  trackInfoItem = infoItem;
                  showDialog(DLG_GETTING_TRACK_INFO);
               }
            }
            break;

         case CONTEXT_GROUP_SET_AS_RINGTONE:
            if(canSetRingtone)
            {
               // Write-settings access is checked first; when it is missing,
               // requestWriteSettingsThenSet asks for it and the storage step follows in
               // onActivityResult.
               if(canWriteSettings())
               {
                  requestStoragePermissionThenSet(REQUEST_CODE_SET_AS_RINGTONE, position);
               }
               else
               {
                  requestWriteSettingsThenSet(REQUEST_CODE_SET_AS_RINGTONE, position);
               }
            }
            break;

         case CONTEXT_GROUP_SET_AS_NOTIFICATION:
            if(canSetNotification)
            {
               if(canWriteSettings())
               {
                  requestStoragePermissionThenSet(REQUEST_CODE_SET_AS_NOTIFICATION, position);
               }
               else
               {
                  requestWriteSettingsThenSet(REQUEST_CODE_SET_AS_NOTIFICATION, position);
               }
            }
            break;

         case CONTEXT_GROUP_SET_AS_ALARM:
            if(canSetAlarm)
            {
               if(canWriteSettings())
               {
                  requestStoragePermissionThenSet(REQUEST_CODE_SET_AS_ALARM, position);
               }
               else
               {
                  requestWriteSettingsThenSet(REQUEST_CODE_SET_AS_ALARM, position);
               }
            }
            break;

         case CONTEXT_GROUP_SHARE:
            if(shareInContextMenu)
            {
               Intent shareIntent = null;

               if(playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);

                  if(selectedItem != null)
                  {
                     String msg = buildNowPlayingText(selectedItem);
                     if(msg.length() == 0)
                     {
                        // When no text was built, the share falls back to the listening_to string
                        // with the name ResourceLookup gives for toolbarColor.
                        String color = ResourceLookup.getName(this, toolbarColor);
                        msg = getString(R.string.listening_to, color);
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                  }
                  else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               if(shareIntent != null)
               {
                  startActivity(shareIntent);
               }
            }
            break;

         case CONTEXT_GROUP_STREAM:
         case CONTEXT_GROUP_PLAY:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case CONTEXT_GROUP_START_DOWNLOAD:
         {
            AudioItem downloadItem = (playlist != null) ? playlist.getItem(position) : null;
            // Only remote, non-live tracks are downloaded; other selections close the menu without
            // a message.
            if((downloadItem != null) && downloadItem.isRemote() && !downloadItem.type.isLiveStream())
            {
               // A new request code per download keeps earlier pending play intents from being
               // reused with their old extras.
               int requestCode = IdGenerator.nextId();
               PendingIntent startPlayingIntent = createPlayPendingIntent(this, playlist, position,
                  downloadItem.title, requestCode);
               if(startPlayingIntent != null)
               {
                  if(cacheService != null)
                  {
                     // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                     // AUTOPLAY and the pending play intent starts the service.
                     cacheService.startDownload(downloadItem.uri, false, true, startPlayingIntent);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.callara.extra.FROM_URI", downloadItem.uri);
                     downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", startPlayingIntent);
                     startService(downloadIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               }
               else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            break;
         }

         case CONTEXT_GROUP_START_DOWNLOAD_BACKGROUND:
         {
            AudioItem downloadItem = (playlist != null) ? playlist.getItem(position) : null;
            if((downloadItem != null) && downloadItem.isRemote() && !downloadItem.type.isLiveStream())
            {
               // Background download: no autoplay; the unbound path fills controlIntent, which is
               // started after the switch.
               if(cacheService != null)
               {
                  cacheService.download(downloadItem.uri, false);
               }
               else
               {
                  controlIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                     null, getApplicationContext(), AudioCacheService.class);
                  controlIntent.putExtra("com.callara.extra.FROM_URI", downloadItem.uri);
                  controlIntent.putExtra("com.callara.extra.AUTOPLAY", false);
               }
            }
            break;
         }

         case CONTEXT_GROUP_CANCEL_DOWNLOAD:
            if((playlist != null) && (cacheService != null))
            {
               AudioItem cancelItem = playlist.getItem(position);

               if(cancelItem != null)
               {
                  cacheService.cancelDownload(cancelItem.uri);
               }
            }
            break;

         case CONTEXT_GROUP_REWIND:
            if((audioService != null) && (playlist != null))
            {
               playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position);
               boolean rewound = false;

               // The current track is sought to 0 and its cached position reset; for any other
               // track only the cached position is reset, which needs the cache service.
               if(playingThis)
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  audioService.seekTo(0);

                  if(cacheService != null)
                  {
                     cacheService.setLevel(playlist.getUri(position), 0);
                  }
                  rewound = true;
               }
               else if(cacheService != null)
               {
                  cacheService.setLevel(playlist.getUri(position), 0);
                  rewound = true;
               }

               if(rewound)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if(adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         case CONTEXT_GROUP_PAUSE:
            if((audioService != null) && (playlist != null))
            {
               playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position);

               // Pause and stop only act on the row the service is playing; for other rows the
               // menu simply closes.
               if(playingThis)
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               }
            }
            break;

         case CONTEXT_GROUP_STOP:
            if((audioService != null) && (playlist != null))
            {
               playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position);

               if(playingThis)
               {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               }
            }
            break;

         case CONTEXT_GROUP_DELETE:
            if(playlist != null)
            {
               AudioItem deleteItem = playlist.getItem(position);

               if(deleteItem != null)
               {
                  // A bound cache service deletes directly; otherwise a DELETE intent is started
                  // after the switch, and the result arrives as a DELETED broadcast.
                  if(cacheService != null)
                  {
                     cacheService.deleteDownload(deleteItem.uri);
                  }
                  else
                  {
                     controlIntent = new Intent("com.callara.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     controlIntent.putExtra("com.callara.extra.FROM_URI", deleteItem.uri);
                  }
               }
            }
            break;

         default: return super.onContextItemSelected(item);
      }
      if(controlIntent != null)
      {
         startService(controlIntent);
      }
      // Every handled group reports true, even when a condition inside it stopped the action.
      return true;
   } // onContextItemSelected

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Local broadcasts stay inside this app; the receivers are registered on this manager in
      // onStart.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast38374_activity_title);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if(toolbarColor == -1)
      {
         // The toolbar color id is looked up once, as -1 marks it unset.
         toolbarColor = ResourceLookup.getId(this);
      }

      boolean viewingDetails = false;

      // The restored values bring back the track info dialog, the last bad stream URL, the status
      // text and the refresh menu state.
      if(savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
         trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

         // A pending info item means the fetch spinner was showing when the state was saved.
         if(trackInfoItem != null) viewingDetails = true;
         trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

         if(statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
         needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
      }

      Intent intent = getIntent();

      // The launching intent is only read on a fresh start, so rotation does not trigger the
      // auto-play again.
      if((intent != null) && (savedInstanceState == null))
      {
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      pendingAutoPlay = false;

      // When the manager is idle the playlist is loaded (expandable) or built at once from
      // resources; when it is busy, its result arrives later through PlaylistManagerReceiver.
      if(!Podcast38374_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast38374_track_types, R.array.Podcast38374_track_files);

         if(playlistExpandable)
         {
            needRefreshAction = true;
            // A saved list up to a day old (86400000 ms) is accepted; with track info restored, 0
            // is passed instead.
            long maxAge = 86400000L;   // a day's worth of millisecs

            // reload regardless of age while track details are being shown
            if(!showingTrackInfo && !viewingDetails)
            {
               maxAge = DateUtils.DAY_IN_MILLIS;
            }
            else maxAge = 0L;
            loadPlaylist(maxAge);
         }
         else
         {
            // A list that needs no expansion is built synchronously from the four resource arrays
            // and shown straight away.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Podcast38374/podcast_playlist_27";
            builder = builder.addTracks(this,
               R.array.Podcast38374_track_files, R.array.Podcast38374_track_titles,
               R.array.Podcast38374_track_descriptions, R.array.Podcast38374_track_types);
            builder.source = Playlist.PlaylistSource.MANUAL;
            builder.shuffleMode = getPlayOrder();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.itemClassName = "com.callara.Podcast38374_Episode";
            playlist = builder.build();
            refreshAdapter();
         }
      }
      else
      {
         // The flags come from the Bundle on recreation, so they are only computed for a fresh
         // start.
         if(savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Podcast38374_track_types, R.array.Podcast38374_track_files);
            needRefreshAction = playlistExpandable;
         }

         if(Podcast38374_PlaylistManager.isExpanding(this))
         {
            startRefreshSpinner();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, layout);

      WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();

      // getDefaultDisplay can be null, which leaves lastRotation at -1.
      if(display != null) lastRotation = display.getRotation();
   } // onCreate

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      LayoutInflater inflater;

      switch(id)
      {
         // A new view is inflated for each creation; onPrepareDialog fills it before each showing.
         case DLG_TRACK_INFO: // show track details as often as the user asks
         {
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(android.content.DialogInterface dialog, int which)
               {
                  // Both ways of closing the dialog clear the flag so rotation does not bring it
                  // back.
                  showingTrackInfo = false;
               }
            });
            builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            });
            dialog = builder.create();
            break;
         }

         case DLG_GETTING_TRACK_INFO: // spinner that ends when track details arrive
         {
            ProgressDialog spinner = new ProgressDialog(this);
            dialog = spinner;
            spinner.setMessage(getString(R.string.getting_track_info));
            spinner.setIndeterminate(true);
            // Cancelling the spinner cancels the fetch; the dialog is removed only when a task is
            // running.
            spinner.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               /**
                * Cancels the fetch task, if any, and removes the Dialog.
                */
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if(trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DLG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;
         }

         default: dialog = super.onCreateDialog(id); break;
      }
      return dialog;
   } // onCreateDialog

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      // The share action is pinned to the toolbar with the share icon; when sharing is off it is
      // removed from the menu.
      if(shareInOptionsMenu)
      {
         MenuItem share = menu.findItem(R.id.share);
         if(share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else menu.removeItem(R.id.share);

      // The refresh item is kept only for expandable playlists, and a spinner request made before
      // the menu existed is replayed here.
      if(needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if(startProgressWhenReady)
         {
            startRefreshSpinner();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The base class's three-argument overload finishes building the menu.
      return super.onCreateOptionsMenu(inflater, menu, true);
   } // onCreateOptionsMenu

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, layout);
   }

   @Override
   public void onDestroy()
   {
      // A running fetch is cancelled so it does not post dialog work to a destroyed activity.
      if(trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   } // onDestroy

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean processed = false;
      Intent controlIntent;

      // Items this switch does not mark as processed go to the base class.
      switch(item.getItemId())
      {
         case R.id.stop:
            if(audioService != null)
            {
               controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(controlIntent);
            }
            processed = true;
            break;

         case R.id.shuffle_mode_off:
         {
            Playlist.ShuffleMode newPlayOrder = Playlist.ShuffleMode.SEQUENTIAL;
            break;
         }

         case R.id.shuffle_mode_on:
         {
            Playlist.ShuffleMode newPlayOrder = Playlist.ShuffleMode.SHUFFLE;
            break;
         }

         case R.id.repeat_mode_off:
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
            }
            break;

         case R.id.repeat_mode_all:
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
            }
            break;

         case R.id.repeat_mode_single:
            if(playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
            }
            break;

         case R.id.share:
         {
            String nowPlaying = "";
            String msg;

            // The service's now-playing text is preferred; when the service has no active track,
            // the text is built from this playlist's current item.
            if((audioService != null) && audioService.hasActiveTrack())
            {
               String title = audioService.getNowPlayingText();
               // The no_track placeholder text is never shared.
               if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
               {
                  nowPlaying = getString(R.string.listening_to, title);
               }

               AudioItem current = audioService.getCurrentItem();
               if(current != null)
               {
                  // The URI follows the text after one space, or stands alone when there is no
                  // text.
                  if(nowPlaying.length() > 0) nowPlaying += " ";
                  nowPlaying += current.uri;
               }
            }
            else if((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            if(nowPlaying.length() == 0)
            {
               String color = ResourceLookup.getName(this, toolbarColor);
               msg = getString(R.string.listening_to, color);
            }
            else msg = nowPlaying;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            processed = true;
            break;
         }

         case R.id.goto_current_track:
         {
            boolean handled = false;

            // Only a track the service is playing from this very playlist can be opened.
            if((playlist != null) && (audioService != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist()))
            {
               int currentTrack = playlist.getCurrentIndex();

               if(currentTrack != -1)
               {
                  Intent goIntent = new Intent(this, Podcast38374_Episode.class);
                  goIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  goIntent.putExtra("TRACK_INDEX", currentTrack);
                  Podcast38374_PlaylistManager.setCurrentPlaylist(playlist);
                  startActivity(goIntent);
                  handled = true;
               }
            }

            if(!handled)
            {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            processed = true;
            break;
         }

         case R.id.refresh:
         {
            // The list position is saved first, so the view returns to the same row once the
            // expanded list arrives.
            saveListState();     // retains current position in case the user accepts the "update"
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
         }

         case R.id.preferences:
         {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            processed = true;
            break;
         }
      }
      return processed || super.onOptionsItemSelected(item);
   } // onOptionsItemSelected

   @Override
   public void onPause()
   {
      // The list position and player state are saved on every pause so restoreListPosition can
      // scroll back.
      super.onPause();

      saveListState();
      retainingInstance = false;
   } // onPause

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // For the results dialog each optional row (artist, album, year, stream status, description)
      // is shown only when its text is non-empty, and its heading and divider follow it.
      if(id == DLG_TRACK_INFO)
      {
         if(showingTrackInfo && (trackInfoView != null))
         {
            View v;
            TextView tv;
            boolean isVisible;

            v = trackInfoView.findViewById(R.id.title_text);
            tv = (TextView)v;

            if(tv != null)
            {
               String title;

               // A null or empty title shows the track_has_no_title text instead.
               if((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
               {
                  title = getString(R.string.track_has_no_title);
               }
               else title = trackInfoTitle;
               tv.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View lineAfter = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            isVisible = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);

            if(isVisible)
            {
               if(heading != null) heading.setVisibility(View.VISIBLE);
               if(lineAfter != null) lineAfter.setVisibility(View.VISIBLE);

               if(tv != null)
               {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null) heading.setVisibility(View.GONE);
               if(lineAfter != null) lineAfter.setVisibility(View.GONE);

               if(tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            lineAfter = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            isVisible = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);

            if(isVisible)
            {
               if(heading != null) heading.setVisibility(View.VISIBLE);
               if(lineAfter != null) lineAfter.setVisibility(View.VISIBLE);
               if(tv != null)
               {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null) heading.setVisibility(View.GONE);
               if(lineAfter != null) lineAfter.setVisibility(View.GONE);
               if(tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            lineAfter = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            isVisible = (trackInfoYear != null) && (trackInfoYear.length() > 0);

            if(isVisible)
            {
               if(heading != null) heading.setVisibility(View.VISIBLE);
               if(lineAfter != null) lineAfter.setVisibility(View.VISIBLE);

               if(tv != null)
               {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null) heading.setVisibility(View.GONE);
               if(lineAfter != null) lineAfter.setVisibility(View.GONE);

               if(tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            // shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineAfter = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            isVisible = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);

            if(isVisible)
            {
               if(heading != null) heading.setVisibility(View.VISIBLE);
               if(lineAfter != null) lineAfter.setVisibility(View.VISIBLE);

               if(tv != null)
               {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null) heading.setVisibility(View.GONE);
               if(lineAfter != null) lineAfter.setVisibility(View.GONE);

               if(tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            lineAfter = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            isVisible = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);

            if(isVisible)
            {
               if(heading != null) heading.setVisibility(View.VISIBLE);
               if(lineAfter != null) lineAfter.setVisibility(View.VISIBLE);

               if(tv != null)
               {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  // final to satisfy inner class semantics
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                  if(scrollView != null)
                  {
                     // scroll after the text view finishes changing its height
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if(heading != null) heading.setVisibility(View.GONE);
               if(lineAfter != null) lineAfter.setVisibility(View.GONE);

               if(tv != null)
               {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      }
      else if(id == DLG_GETTING_TRACK_INFO)
      {
         // For the spinner dialog the fetch starts here: live streams query the server status
         // through Downloader, assets go through AssetInfoTask and other items through
         // StreamInfoTask.
         final AudioItem item = trackInfoItem;

         if(item != null)
         {
            if(item.type.isLiveStream())
            {
               // A stream whose last query came back empty is not queried again; its dialog opens
               // at once with empty info.
               if(differsFromLastBadHtml(item.uri))
               {
                  trackInfoItem = item;

                  Downloader.DownloadListener listener = new Downloader.DownloadListener()
                  {
                     @Override
                     public void onStreamInfo(StreamInfo stream)
                     {
                        if((stream == null) || (stream == StreamInfo.empty()))
                        {
                           // An empty answer marks this URL, so the next request for it skips the
                           // query.
                           lastBadHtml = item.uri;
                        }
                        showTrackInfo(item, stream);
                     }

                     @Override
                     public void onError(String url, int errorCode)
                     {
                     }
                  };
                  Downloader task = new Downloader(listener);
                  trackInfoTask = task;
                  task.execute(new String[] { item.uri });
               }
               else showTrackInfo(item, StreamInfo.empty());
            }
            else
            {
               trackInfoItem = item;
               TrackInfoListener listener = new TrackInfoListener()
               {
                  @Override
                  public void onTrackInfo(TrackInfo track)
                  {
                     // Null track info falls back to the item's title with blank artist, album and
                     // year.
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DLG_GETTING_TRACK_INFO);
                     trackInfoTitle = (track != null) ? track.title : item.title;
                     trackInfoAlbum = (track != null) ? track.album : "";
                     trackInfoArtist = (track != null) ? track.artist : "";
                     trackInfoYear = (track != null) ? track.year : "";
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(DLG_TRACK_INFO);
                  }
               };
               if(item.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  trackInfoTask = task;
                  try
                  {
                     String file = item.uri, folder = (playlist != null) ? playlist.folder : null;
                     // A folder "audio" and file "ep1.mp3" give "audio/ep1.mp3"; a null or empty
                     // folder leaves the file name alone.
                     String name = ((folder != null) && !"".equals(folder)) ? (folder + "/" + file) : file;
                     // openFd throws IOException for an asset it cannot open as a file descriptor,
                     // such as a compressed one; the dialog then shows only the item's own title
                     // and description.
                     task.execute(new AssetFileDescriptor[] { getAssets().openFd(name) });
                  }
                  catch(IOException e)
                  {
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;

                     Handler handler = uiHandler;
                     if(handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              showTrackInfo(item, StreamInfo.empty());
                           }
                        });
                     }
                  }
               }
               else
               {
                  StreamInfoTask task = new StreamInfoTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[] { item.uri });
               }
            }
         }
         else
         {
            // With no item to fetch, the spinner is removed through a post, which runs after this
            // prepare call has returned.
            final Handler handler = uiHandler;

            if(handler != null)
            {
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(DLG_GETTING_TRACK_INFO);
                  }
               });
            }
         }
      }
   } // onPrepareDialog

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.goto_current_track);

      if(item != null)
      {
         boolean enabled = false;

         if((playlist != null) && (audioService != null))
         {
            if(playlist.isSamePlaylist(audioService.getPlaylist()))
            {
               // The item is visible only when the service holds this playlist and it has a
               // current track.
               enabled = playlist.getCurrentIndex() != -1;
            }
         }
         item.setVisible(enabled);
      }
      return super.onPrepareOptionsMenu(menu);
   } // onPrepareOptionsMenu

   @Override
   /**
    * Receives results after permission requests are answered.
    * @param requestCode permission request's code (a REQUEST_CODE_SET_AS_ constant)
    * @param permissions permissions that were approved or denied
    * @param grantResults denials or approvals for each permission.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults)
   {
      // Only the first grant result is checked; an empty array, as from an interrupted request,
      // counts as a denial.
      switch(requestCode)
      {
         case REQUEST_CODE_SET_AS_RINGTONE:
            if(grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case REQUEST_CODE_SET_AS_NOTIFICATION:
            if(grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_CODE_SET_AS_ALARM:
            if(grantResults.length > 0 &&
               grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending request is cleared whatever the answer, so a later result cannot reuse it.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   } // onRequestPermissionsResult

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are reloaded: an EXPANDED status expands again and SAVED loads
      // the list if it is up to a day old; other statuses leave the current list.
      if(playlistExpandable)
      {
         AdLoader.reset();

         PlaylistStatus status = Podcast38374_PlaylistManager.readStatus(this);

         if(status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if(status == PlaylistStatus.SAVED)
         {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   } // onRestart

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   } // onResume

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      View view;

      // The info item is written only when a fetch is pending; its presence tells onCreate to
      // restart that state.
      if(trackInfoItem != null)
      {
         outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
      }
      outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

      // The scroll offset is read only while the dialog shows; otherwise the key is absent and
      // onCreate falls back to 0.
      if(showingTrackInfo)
      {
         if(trackInfoView != null)
         {
            view = trackInfoView.findViewById(R.id.scrollview);

            if(view != null)
            {
               trackInfoScrollY = view.getScrollY();
               outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
         }
      }
      outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

      outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
      outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(KEY_STATUS_TEXT, statusText);
   } // onSaveInstanceState

   @Override
   public void onStart()
   {
      super.onStart();

      // The default play mode is read again on every start so a change made in the preferences
      // screen applies.
      streamMode = PodcastPreferences.getDefaultPlayMode(this);

      // Binding with BIND_AUTO_CREATE creates the audio service if needed; the START intent
      // carries player type 2.
      if(!audioBound && !audioBindRequested)
      {
         audioBindRequested = true;
         Intent startAudioIntent = new Intent("com.callara.audio.action.START",
            null, this, AudioService.class);
         startAudioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
         bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is both started and bound, so it keeps running after onStop unbinds;
      // BIND_IMPORTANT raises its priority while bound.
      if(!cacheServiceBound && !cacheServiceStarted)
      {
         cacheServiceStarted = true;
         Intent startCacheIntent = new Intent("com.callara.AudioCache.action.START",
            null, getApplicationContext(), AudioCacheService.class);
         startService(startCacheIntent);
         bindService(startCacheIntent, cacheConnection,
            Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if(cacheServiceBound)
      {
         // An already bound service only needs its cache files selected again.
         if(cacheService != null)
         {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38374_cache.dat");
         }
      }

      if(cacheServiceReceiver == null)
      {
         // Cache events handled by AudioCacheServiceReceiver: download results, status changes,
         // deletions, cache file loads, cancellations and errors.
         IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
         intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
         intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheServiceReceiver = new AudioCacheServiceReceiver();

         if(cacheServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
         }
      }

      if(audioServiceReceiver == null)
      {
         // Player events handled by AudioServiceReceiver; it ignores them unless the service holds
         // this playlist.
         IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.callara.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();

         if(audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if(ringtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if(ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if(playlistManagerReceiver == null)
      {
         // Playlist manager results handled by PlaylistManagerReceiver: loaded, not loaded, saved,
         // expanded and errors.
         IntentFilter intentFilter = new IntentFilter(
            "com.callara.Podcast38374.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.callara.Podcast38374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.callara.Podcast38374.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.callara.Podcast38374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.callara.Podcast38374.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();

         if(playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }
   } // onStart

   @Override
   public void onStop()
   {
      super.onStop();

      // The list is saved unless the manager is already saving or expanding it.
      if(playlistExpandable && !Podcast38374_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if(cacheRefreshTask != null)
      {
         cacheRefreshTask.cancel(true);
         cacheRefreshTask = null;
      }

      if(audioBound)
      {
         unbindService(audioConnection);
         audioBound = false;
         audioBindRequested = false;
      }

      // The adapter is detached from the cache service before it is saved and unbound, so rows do
      // not query it afterwards.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if(adapter != null)
      {
         adapter.setCacheService(null);
      }
      // Runs before the unbind below, while cacheService still refers to the bound service.
      AudioCacheService.saveCache(this, cacheService);

      if(cacheServiceBound)
      {
         unbindService(cacheConnection);
         cacheServiceBound = false;
         cacheServiceStarted = false;
         cacheService = null;
      }

      if(cacheServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
         cacheServiceReceiver = null;
      }

      if(audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if(ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if(playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // View references are dropped and the spinner stopped, so a restart starts from a clean view
      // state.
      trackTitleView = null;
      seekBar = null;
      stopRefreshSpinner();
   } // onStop

   @Override
   protected void onToolbarSwatchReady(int swatch, int color)
   {
      // A swatch of -1 leaves the previous value.
      if(swatch != -1)
      {
         toolbarSwatch = swatch;
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if(!"com.callara.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.callara.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if("com.callara.Podcast38374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced: true when a service exists and holds
            // either no playlist or the same one as the old list, in which case it receives the
            // loaded list below.
            boolean serviceHasPlaylist = !((audioService == null)
               || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
            // The loaded list gets the saved repeat mode and the current play order before it
            // reaches the service or the adapter.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlayOrder();
            Playlist loaded = Podcast38374_PlaylistManager.getCurrentPlaylist();

            if(loaded != null)
            {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               // The loaded list is written back through the manager once it is shown.
               savePlaylist();

               if(serviceHasPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               updatePlaylistInfo();
               updateSeekBar();
               isAudioEnabled();
               supportInvalidateOptionsMenu();
            }
            return;
         }

         if("com.callara.Podcast38374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // With no usable saved list, the playlist is rebuilt from the resource arrays.
            expandPlaylist();
            return;
         }

         if("com.callara.Podcast38374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean serviceHasPlaylist = !((audioService == null)
               || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlayOrder();
            Playlist expanded = Podcast38374_PlaylistManager.getCurrentPlaylist();

            if(expanded != null)
            {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();

               if(serviceHasPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               isAudioEnabled();
               supportInvalidateOptionsMenu();
            }
            // The spinner stops even when the manager published no playlist.
            stopRefreshSpinner();
            return;
         }

         if(!"com.callara.Podcast38374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.callara.Podcast38374.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status extra names a PlaylistStatus constant; valueOf throws
            // IllegalArgumentException for any other name.
            String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");

            if(status != null)
            {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               switch(playlistStatus)
               {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         isAudioEnabled();
         String action = intent.getAction();

         // Any download status change redraws all rows so their download indicators update.
         if("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if(!"com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
            && !"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            if("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
               String url = intent.getStringExtra("com.callara.extra.FROM_URI");

               // The toast only appears when the deleted file belongs to one of this playlist's
               // tracks.
               if((url != null) && (url.length() > 0) && (playlist != null)
                  && (playlist.indexOfUri(url) != -1))
               {
                  Toast.makeText(Podcast38374.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
               }
               return;
            }

            if("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
               String fileName = intent.getStringExtra("com.callara.extra.FILENAME");

               // Only loads of the shared cache file or this activity's own file trigger a
               // refresh.
               if((fileName != null)
                  && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38374_cache.dat")))
               {
                  startCacheRefresh();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if(adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               return;
            }

            if(!"com.callara.AudioCache.broadcast.CANCELLED".equals(action)
               && "com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
               String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

               // Error messages are shown as long toasts; empty or missing messages are ignored.
               if((message != null) && (message.length() > 0))
               {
                  Toast.makeText(Podcast38374.this, message, Toast.LENGTH_LONG).show();
               }
            }
            return;
         }

         String url = intent.getStringExtra("com.callara.extra.FROM_URI");

         if((url != null) && (url.length() > 0) && (playlist != null))
         {
            playlist.indexOfUri(url);
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Broadcasts about other playlists, or arriving with no service known, are ignored.
         if(!isCurrentPlaylistPlaying())
         {
            return;
         }

         if("com.callara.broadcast.STATE_CHANGED".equals(action))
         {
            intent.getStringExtra("com.callara.extra.STATE");
            intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if("com.callara.broadcast.POSITION_CHANGED".equals(action))
         {
            // The seek bar moves to the broadcast position when the bar exists, and the time text
            // follows in the same format as the updater uses.
            if(seekBar != null)
            {
               int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(formatTime(position));
               return;
            }
            updateSeekBar();
            return;
         }

         if("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            updateNowPlayingText();
            return;
         }

         if(!"com.callara.broadcast.TRACK_CHANGED".equals(action)
            && "com.callara.broadcast.ERROR".equals(action))
         {
            String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

            if(message != null)
            {
               // The error message replaces the track title and is kept in statusText, so it is
               // restored after rotation.
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Brings the cache states of the playlist's tracks in line with the files and the player.
    */
   final class CacheRefreshTask extends AsyncTask
   {
      public CacheRefreshTask() {}

      @Override
      protected final Object doInBackground(Object[] params)
      {
         // The shared fields are copied once, so a concurrent onStop nulling cacheService does not
         // change the objects the loop works with.
         Playlist current = playlist;
         AudioCacheService cache = cacheService;
         boolean changed = false;

         if((current != null) && (cache != null))
         {
            boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
            // Storage decides whether downloaded files can be trusted, and the download permission
            // decides whether queued tracks start now.
            boolean networkAvailable = StorageUtils.isDownloadAllowed();

            if(audioService != null)
            {
               boolean playingThis = current.isSamePlaylist(audioService.getPlaylist());
               // With another playlist in the service, no track of this list counts as current.
               AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
               int count = current.size();
               changed = false;

               for(int index = 0; (index < count) && !isCancelled(); index++)
               {
                  AudioItem trackItem = current.getItem(index);

                  if(trackItem != null)
                  {
                     String url = trackItem.uri;
                     boolean isCurrent = trackItem.isSameAs(currentItem);

                     if(cache.containsEntry(url))
                     {
                        CacheItem cacheItem = cache.getItem(url);

                        if(cacheItem.downloaded)
                        {
                           // A downloaded flag without a reachable file is cleared; for example,
                           // after storage is removed every downloaded track loses its flag.
                           if(!(storageAvailable && cacheFileExists(cache, cacheItem.fileName)))
                           {
                              cache.setFlag(url, false);
                              changed = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if(storageAvailable && cacheFileExists(cache, cacheItem.fileName))
                           {
                              cache.setFlag(url, true);
                           }
                           else
                           {
                              cache.setStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Queued remote, non-live tracks start downloading once downloads are
                        // allowed.
                        if(networkAvailable && (state == CacheItem.CacheState.QUEUED))
                        {
                           if(trackItem.isRemote() && !trackItem.type.isLiveStream())
                           {
                              cache.download(trackItem.uri, false);
                           }
                        }
                        else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                           && (!playingThis || !isCurrent))
                        {
                           cache.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track takes its state from the service: STREAMING or PLAYING
                     // while playing, PAUSED when paused.
                     if(playingThis && isCurrent)
                     {
                        CacheItem.CacheState playState;

                        if(audioService.isPlaying())
                        {
                           if(audioService.isStreaming())
                           {
                              playState = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              playState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else
                        {
                           if(!audioService.isPaused())
                           {
                              // A stopped service leaves the current track's cache state
                              // untouched.
                              continue;
                           }
                           playState = CacheItem.CacheState.PAUSED;
                        }
                        cache.setStatus(url, playState);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without an audio service only the downloaded flags and files are reconciled; no
               // playback states are touched.
               int count = current.size();
               changed = false;

               for(int index = 0; (index < count) && !isCancelled(); index++)
               {
                  AudioItem trackItem = current.getItem(index);

                  if(trackItem != null)
                  {
                     String url = trackItem.uri;

                     if(cache.containsEntry(url))
                     {
                        CacheItem cacheItem = cache.getItem(url);

                        if(cacheItem.downloaded)
                        {
                           if(storageAvailable && cacheFileExists(cache, cacheItem.fileName))
                           {
                              continue;
                           }
                           cache.setFlag(url, false);
                        }
                        else
                        {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }

                           if(storageAvailable && cacheFileExists(cache, cacheItem.fileName))
                           {
                              cache.setFlag(url, true);
                           }
                           else
                           {
                              cache.setStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if(playlist != null)
         {
            AudioCacheService service = cacheService;
         }
         // Returns false when the playlist or the cache service was missing at the start.
         return changed;
      }

      @Override
      protected final void onCancelled() {}

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;

         // A cancelled task or one that changed nothing leaves the list as it is.
         if(!isCancelled() && changed && (recyclerView != null))
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
} // class Podcast38374
