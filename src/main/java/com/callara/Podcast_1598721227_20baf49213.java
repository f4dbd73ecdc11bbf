/*
 * Shows a podcast episode list in a RecyclerView, playing rows through a bound AudioService and
 * tracking downloads, resume positions and cache states through a bound AudioCacheService. The
 * playlist is built straight from resource arrays, or, when expandable, is loaded, expanded and
 * saved by a playlist-manager service that answers by local broadcast. The receivers, both service
 * connections and a background CacheSyncTask share the playlist, audioService and
 * audioCacheService fields. onStart binds and registers, and onStop saves, unbinds and
 * unregisters. Context menus, toolbar items and a managed track-info dialog all act on that shared
 * state.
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

import com.callara.Playlist.PlaylistBuilder;
import com.callara.Playlist.PlaylistSource;
import com.callara.Playlist.RepeatMode;
import com.callara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, episode-click and context-menu listener, so updateAdapter passes
 * this same instance to the PlaylistAdapter three times.
 */
public class Podcast_1598721227_20baf49213 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * The permission request codes are stored in pendingPermissionRequest and mapped back to a
   * RingtoneManager type in setRingtoneWithPermission and onRequestPermissionsResult. Their values
   * 1, 2 and 3 match the GROUP_ID_SET_* values for the same ringtone kinds.
   */
  private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
  private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
  /**
   * Request code for the system write-settings screen. onActivityResult matches it and resumes the
   * pending ringtone request from there.
   */
  private static final int REQUEST_CODE_ACTION_WRITE_SETTINGS = 50;
  /**
   * Context-menu items carry the row position as their item id. An id of -1 skips every group
   * branch in onContextItemSelected and is passed to the superclass.
   */
  private static final int ITEM_ID_NONE = -1;
  /**
   * Group ids choose the action in onContextItemSelected, while the item id carries the row, so
   * one group value serves every row of the list.
   */
  private static final int GROUP_ID_SHARE = 4;
  private static final int GROUP_ID_SET_RINGTONE = 1;
  private static final int GROUP_ID_SET_ALARM = 3;
  private static final int GROUP_ID_SET_NOTIFICATION = 2;
  private static final int GROUP_ID_VIEW_METADATA = 6;
  private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_ID_DOWNLOAD = 12;
  private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_ID_STREAM = 14;
  private static final int GROUP_ID_PLAY = 15;
  private static final int GROUP_ID_PAUSE = 16;
  private static final int GROUP_ID_STOP = 17;
  private static final int GROUP_ID_REWIND = 18;
  private static final int GROUP_ID_DELETE_CACHED = 19;
  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They are a
   * separate namespace from the permission codes, so sharing the value 3 with
   * PERMISSION_REQUEST_CODE_ALARM does no harm.
   */
  private static final int DIALOG_LOADING_TRACK_INFO = 3;
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Separator placed between description text and a URI in shared text, both in describeItem and
   * in the toolbar share action.
   */
  private static final String DESCRIBE_TEXT_GLUE = " ";
  /**
   * Bundle key under which lastBadHtml survives activity recreation.
   */
  private static final String LAST_BAD_HTML = "LastBad7Html";
  
  protected LinearLayoutManager layoutManager;
  
  /**
   * True when the track arrays describe a playlist that the manager service must expand. It
   * chooses between the load/expand path and building the list in place, and it is saved across
   * recreation.
   */
  private boolean playlistExpandable;
  
  /**
   * Last text given to setTrackTitle. It is saved in onSaveInstanceState and reapplied in
   * onCreate.
   */
  private String statusText;
  
  protected RecyclerView recyclerView;
  
  /**
   * The playlist is shared with the adapter, the playback service and the manager. It is replaced
   * when the manager delivers a list, or when the service already holds the same playlist.
   */
  private Playlist playlist;
  
  /**
   * Static, so it holds one value for every instance of this activity. The Download and Download &
   * Play context entries appear only while it is true.
   */
  private static boolean downloadOptionsEnabled;
  
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  /**
   * Resource id found once in onCreate through ResourceLookup.getId. Its name fills shared text
   * when an item yields no description.
   */
  int defaultTitleId = -1;
  
  /**
   * Which ringtone request code and which row wait for a permission grant or for the settings
   * screen to return. Both are -1 when nothing waits, and every result path resets them.
   */
  private int pendingPermissionRequest = -1;
  private int pendingItemPosition = -1;
  
  /**
   * Set in onStart from PodcastPreferences. The intents and service assignments in this activity
   * pass the literal player type 2 instead.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * A single Toast is reused by setRepeatMode, so quick repeated toggles replace its text instead
   * of queuing one toast per tap.
   */
  private Toast toast = null;
  
  private int modeFlagsPrimary = -536870913;
  private int modeFlagsSecondary = -536870913;
  
  /**
   * Service references come from each binder's serviceReference in the ServiceConnection
   * callbacks. They are null until connected and again after onStop or onDestroy.
   */
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioService audioService;
  /**
   * playerBound marks a live connection. playerBinding marks a bind already requested, so onStart
   * and playTrack do not call bindService twice before onServiceConnected arrives.
   */
  private boolean playerBound = false;
  private boolean playerBinding = false;
  /**
   * Same pair of flags for the cache service. onStart uses them to choose between binding and just
   * reloading the cache files on a bound service.
   */
  private boolean cacheBound;
  private boolean cacheConnecting;
  private AudioCacheServiceReceiver cacheReceiver;
  private CacheSnapshot cacheListener;
  
  /**
   * Each flag gates its set-ringtone, set-alarm or set-notification context action. All three
   * start false.
   */
  private boolean ringtonePermissionPending = false;
  private boolean alarmPermissionPending = false;
  private boolean notificationPermissionPending = false;
  
  /**
   * Toggles for the Share entry in row context menus and the Share action in the toolbar.
   */
  private boolean contextShareEnabled = true;
  private boolean shareActionEnabled = true;
  
  private TextView currentTimeView;
  
  private SeekBar seekBar;

  /**
   * Flipped on every blinkTimer tick to alternate the current-time view between visible and
   * invisible.
   */
  private boolean timeBlinkVisible = false;
  
  /**
   * Built when the activity is constructed, so it posts to the main thread. Background track-info
   * callbacks use it to touch dialogs and fields safely in UI order.
   */
  private final Handler uiHandler = new Handler();

  private TextView trackTitleView;
  
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * The most recently started sync task. A new task replaces the reference each time, and onStop
   * cancels whatever it holds.
   */
  private CacheSyncTask cacheSyncTask;
  
  private int toolbarSwatch;
  /**
   * Contents of the track-info dialog. They are filled before DIALOG_TRACK_INFO is shown, read by
   * onPrepareDialog, and saved and restored across recreation together with the scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, 
         trackInfoShoutcast, trackInfoDescription;
  /**
   * Non-null while track info is being fetched. onSaveInstanceState stores it, so a recreated
   * activity knows a fetch was under way.
   */
  AudioItem trackInfoItem;
  /**
   * The running info task, kept so the loading dialog's cancel listener and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  
  /**
   * Last stream URL whose info download failed with code -1 or -3. It is volatile because the
   * Downloader error callback writes it while the UI thread reads it.
   */
  volatile String lastBadHtml;
  
  /**
   * Set in onCreateOptionsMenu only when the refresh item is kept. It is null before the menu
   * exists or when refresh is removed.
   */
  private MenuItem refreshMenuItem;
  
  /**
   * Records a spinner request made while no menu item existed, so onCreateOptionsMenu can start
   * the spinner once the item is available.
   */
  private boolean refreshSpinning;
  
  /**
   * Whether the toolbar keeps its refresh item. It is set for expandable playlists and restored
   * from the bundle.
   */
  private boolean needsRefresh;
  
  /**
   * When true, track 0 is played once the service connects or updateAdapter runs with a service.
   * onCreate resets it to false.
   */
  private boolean pendingAutoPlay;
  
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingConfig;
  
  /**
   * Display rotation recorded in onCreate. It is -1 when no display was returned.
   */
  private int lastRotation = -1;
  /**
   * Row index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
   * playerConnection or updateAdapter.
   */
  private int autoPlayTrack = -1;
  /**
   * Created in the static initializer at the end of the class, so it exists before any instance
   * calls isParentReachable.
   */
  private static AndromoActivity.NavigationHelper parentChecker;
  /**
   * True while the info dialog should be filled and its scroll offset saved. The dialog's OK
   * button and cancel both clear it.
   */
  boolean showingTrackInfo;
  /**
   * The inflated dialog body, kept for onPrepareDialog to fill and for onSaveInstanceState to read
   * the scroll offset from.
   */
  private View trackInfoView;
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast_1598721227_20baf49213_activity_title);
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * Delegates to the shared static NavigationHelper with this activity and the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");  
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * A light color of -1 means none was found, and the last stored swatch is kept. The dark color
   * is not used.
   */
  @Override
  protected void onToolbarSwatchReady(int lightColor, int darkColor)
  {
    if (lightColor != -1)
    {
      toolbarSwatch = lightColor;
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Wraps buildPlayIntent in a service PendingIntent with flags 0. The caller chooses the request
   * code, and the Download & Play action passes IdGenerator.nextId(), so each download carries its
   * own play request for AudioCacheService to fire.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int itemPosition,
      String description, int requestCode)
  {
    Intent intent = buildPlayIntent(context, playlist, itemPosition, description);
    PendingIntent pi = PendingIntent.getService(context, requestCode, intent, 0);
    return pi;
  }
  
  
  /**
   * Builds the PLAY intent for AudioService with the row index, player type 2, the playlist id,
   * the manager prefix, an optional title, and a nested PendingIntent that starts the manager's
   * load of the saved playlist file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int itemPosition,
      String description)
  {
    Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.callara.extra.TRACK_INDEX", itemPosition);
    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
    // Without a playlist the id extra is left out, and only the index identifies the track.
    if (playlist != null)
    {
      intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast_1598721227_20baf49213_PlaylistManager.getPrefix());
    // A null or empty description leaves out the TITLE extra instead of sending an empty title.
    if ((description != null) && !description.isEmpty())
    {
      intent.putExtra("com.callara.extra.TITLE", description);
    }
    
    Intent playlistLoadIntent = Podcast_1598721227_20baf49213_PlaylistManager.createLoadIntent(context,
        "Podcast_1598721227_20baf49213_playlist.json");
    // Each call takes a new request code from IdGenerator.nextId(). With flags 0, an equal intent
    // under a reused request code would return the existing PendingIntent, and its old extras
    // would be kept.
    PendingIntent pi = PendingIntent.getService(context, IdGenerator.nextId(), playlistLoadIntent, 0);
    intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", pi);
    
    return intent;
  }
  
  /**
   * Builds the text for sharing an item. A titled item becomes title, then optional "(album,
   * artist, date)", then a space and the URI. For example, title "Ep 5", album "Show", artist
   * "Ann" and no date give "Ep 5 (Show, Ann) uri". The result is always passed through
   * R.string.listening_to.
   */
  private String describeItem(AudioItem item)
  {
    String description = "";
    
    if (item != null)
    {
      description = item.title;
      // Without a title, only the URI (or nothing) is used, with no metadata and no second copy of
      // the URI.
      if ((description == null) || (description.length() <= 0))
      {
        description = "";
        if ((item.uri != null) && (item.uri.length() > 0))
        {
          description = item.uri;
        }
      }
      else
      {
        final String artist, year, album;
        
        artist = item.artist;
        year = item.date;
        album = item.album;
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        // Parts keep the order album, artist, date. A date without album or artist appears alone
        // inside the parentheses, with no leading comma.
        if (hasArtist || hasYear || hasAlbum)
        {
          description += " (";
          if (hasAlbum)
          {
            description += album;
            if (hasArtist)
            {
              description += ", " + artist;
            }
            if (hasYear)
            {
              // DateParser turns the stored date string into a Date, which DateUtils formats with
              // abbreviated names in the device locale.
              Date date = DateParser.parse(year);
              description += ", " + DateUtils.formatDateTime(
                  this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                  DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasArtist)
          {
            description += artist;
            if (hasYear)
            {
              Date date = DateParser.parse(year);
              description += ", " + DateUtils.formatDateTime(
                  this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                  DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasYear)
          {
            Date date = DateParser.parse(year);
            description += DateUtils.formatDateTime(
                this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                DateUtils.FORMAT_SHOW_DATE);
          }
          description += ")";
        }
        
        // Every titled item gets its URI after DESCRIBE_TEXT_GLUE, whether or not metadata was
        // added.
        description += DESCRIBE_TEXT_GLUE + item.uri;
      }
    }
    // The description fills the listening_to format string, so a null item still yields that
    // string with an empty argument.
    description = getString(R.string.listening_to, description);
    return description;
  }
  
  /**
   * Records the request and the row, then checks WRITE_EXTERNAL_STORAGE. If granted, it sets the
   * sound at once. If not, it asks directly, or first shows a rationale dialog whose OK button
   * asks. The answer comes back through onRequestPermissionsResult, which reads
   * pendingItemPosition.
   */
  private void setRingtoneWithPermission(int requestCode, int itemPosition)
  {
    pendingPermissionRequest = requestCode;
    pendingItemPosition = itemPosition;
    
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      final boolean showRationale = ActivityCompat.
          shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // No rationale is needed on a first request, or after the user chose not to be asked again,
      // so the system prompt is requested straight away.
      if (!showRationale)
      {
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(this, permissions, requestCode);
      }
      else
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
          
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // OK re-requests using the stored pendingPermissionRequest. Cancel, or any other
            // button, drops the pending request so a later result cannot act on a stale row.
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(Podcast_1598721227_20baf49213.this, permissions,
                    pendingPermissionRequest);
                break;
                
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingItemPosition = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionRequest = -1;
            pendingItemPosition = -1;
          }
        };
        showPermissionDialog(message, okListener, cancelListener);
      }
    }
    else
    {
      // Maps the request code to a RingtoneManager type. An unknown code sets nothing, and the
      // pending state is cleared in both cases.
      switch (requestCode)
      {
        case PERMISSION_REQUEST_CODE_RINGTONE:
          setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_CODE_NOTIFICATION:
          setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_CODE_ALARM:
          setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingItemPosition = -1;
    } 
  }
  
  /**
   * Asks the manager service to load the saved playlist file if it is no older than maxAgeMillis.
   * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
   * the latter falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent it = new Intent("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.action.LOAD",
        null, this, Podcast_1598721227_20baf49213_PlaylistManager.class);
    it.putExtra("com.callara.PlaylistManager.extra.FILENAME",
        "Podcast_1598721227_20baf49213_playlist.json");
    it.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(it);
  }
  
  /**
   * One listener serves both buttons and tells them apart by its which argument. Back or an
   * outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Listens for the two SetRingtoneService results registered in onStart. Neither branch changes
   * any state of this activity.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      final String action = intent.getAction();
      if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        
      }
      else if ("com.callara.SetRingtoneService.ERROR".equals(action))
      {
        
      }
    }
  }
  
  /**
   * Receives the manager's broadcasts. Loaded and expanded playlists replace the activity's list,
   * are reconciled with the playback service and are redrawn. A missing saved list triggers
   * expansion, and an expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Reconciles a newly delivered playlist with the service's. For the same playlist held as a
     * different object, the new list takes the service's current row, re-found by item identity
     * and then by URI when the index is -1 or stale. For example, a current item with URI X at row
     * 2 of the new list makes row 2 current. Playback state is then copied and the new list handed
     * to the service.
     */
    private void setPlaylistFromService(Playlist newPlaylist)
    {
      Podcast_1598721227_20baf49213 app = Podcast_1598721227_20baf49213.this;
      if ((app.audioService != null) && (newPlaylist != null))
      {
        Playlist servicePlaylist = app.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
          // When the service's list equals the activity's, the index work is skipped and only the
          // playback state is carried over.
          if (!servicePlaylist.isEqualTo(app.playlist))
          {
            // Another playlist is playing when isSamePlaylist() fails. In that case the service keeps its
            // own list and nothing is handed over.
            if (servicePlaylist.isSamePlaylist(newPlaylist))
            {
              int position = servicePlaylist.getCurrentIndex();
              if ((position == -1) ||
                  !AudioItem.areSame(servicePlaylist.getItem(position),
                      app.audioService.getCurrentItem()))
              {
                AudioItem currentItem = app.audioService.getCurrentItem();
                if (currentItem != null)
                {
                  position = newPlaylist.indexOf(currentItem);
                  if (position == -1)
                  {
                    position = newPlaylist.indexOfUri(currentItem.uri);
                  }
                }
                else
                {
                  position = -1;
                }
              }
              // A position that is still -1 or out of range leaves the new playlist's own current
              // index unchanged.
              if (newPlaylist.isValidIndex(position))
              {
                newPlaylist.setCurrentIndex(position);
              }
            }
            else
            {
              // another playlist is playing; leave the service untouched
              return;
            }
          }
          // Copying the state lets the adapter show the playing or paused row correctly for the
          // fresh list object.
          newPlaylist.playbackState = app.audioService.getPlaybackState();
        }
        app.audioService.setPlaylist(newPlaylist);
        app.audioService.playerType = 2;
      }
    }
    
    /**
     * Loaded and expanded playlists get repeat OFF and the play order from getPlayOrder before
     * they reach the service and the adapter.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final boolean startAutoPlay;
      final boolean autoPlayAlbum;
      final boolean playlistIsPlaying;
      final String action = intent.getAction();
      if ("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.broadcast.PLAYLIST_LOADED".
          equals(action))
      {
        // The service counts as free for this playlist when it has none or holds the same
        // playlist. With no service bound the value is false, which keeps the later audioService
        // call from running on null.
        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          playlistIsPlaying = (servicePlaylist == null) ||
              servicePlaylist.isSamePlaylist(playlist);
        }
        else
        {
          playlistIsPlaying = false;
        }
        startAutoPlay = playlistIsPlaying;
        
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode playOrder = getPlayOrder();
        Playlist loadedPlaylist = Podcast_1598721227_20baf49213_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          
          setPlaylistFromService(playlist);
          
          updateAdapter();
          
          // A freshly loaded playlist is written straight back to the file through the manager's
          // SAVE action.
          savePlaylist();
          
          if (playlistIsPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // The saved file could not be used, so the playlist is rebuilt from the track arrays by
        // expansion.
        expandPlaylist();
      }
      else if ("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Mirrors the loaded branch, without saving here, because expandPlaylist already asks the
        // manager to save after expanding.
        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          autoPlayAlbum = (servicePlaylist == null) ||
              servicePlaylist.isSamePlaylist(playlist);
        }
        else
        {
          autoPlayAlbum = false;
        }
        startAutoPlay = autoPlayAlbum;
        
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode playOrder = getPlayOrder();
        Playlist expandedPlaylist = Podcast_1598721227_20baf49213_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          
          setPlaylistFromService(playlist);
          
          updateAdapter();
          
          // startAutoPlay is true only when audioService was non-null above, so this call has a
          // bound service.
          if (startAutoPlay)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // The spinner stops whatever the outcome, including when getCurrentPlaylist() returned null.
        hideRefreshSpinner();
      }
      else if ("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only ERROR_EXPANDING is acted on, by stopping the spinner. The status name is parsed
        // with the enum's valueOf, which throws for a name it does not know.
        final String statusString = intent.getStringExtra(
            "com.callara.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  /**
   * Maps the three RingtoneManager types to their labels for messages. Any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    int nameId;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }
  
  /**
   * Applies the mode to the service and the playlist, then stores the mode's enum name under
   * REPEAT_MODE with a synchronous commit. A null or empty message shows no toast; the menu paths
   * pass null, while the repeat indicator passes a message.
   */
  private void setRepeatMode(RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    final SharedPreferences settings = getSharedPreferences(
        "com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
    if (settings != null)
    {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    // The shared toast is created once with empty text, then given the new message and shown
    // again.
    if ((message != null) && (message.length() > 0))
    {
      if ((message != null) && (message.length() > 0)) 
      {
        if (toast == null) 
        {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) 
        {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }
  
  /**
   * True for a non-null URL other than the one that last failed. For example, with lastBadHtml
   * equal to "u1", "u1" returns false and the stream-info download is skipped.
   */
  private boolean isNewBadHtml(String html)
  {
    return (html != null) && !html.equals(lastBadHtml);
  }
  
  /**
   * Stores the pending request, then explains why the system write-settings screen is needed. OK
   * opens that screen, and onActivityResult resumes the request from there. Cancel, any other
   * button or a dismissal clears the pending request.
   */
  private void requestWriteSettings(int requestCode, int itemPosition)
  {
    pendingPermissionRequest = requestCode;
    pendingItemPosition = itemPosition;
    
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the settings page of the named package only, so it must match
            // this app's package name.
            intent.setData(Uri.parse("package:com.callara"));
            startActivityForResult(intent, REQUEST_CODE_ACTION_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingItemPosition = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingItemPosition = -1;
      }
    };
    showPermissionDialog(message, okListener, cancelListener);
  }
  
  /**
   * Keeps the text in statusText so it survives recreation. The view is looked up lazily, because
   * playTrack and onStop drop the cached reference.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * Makes the row current, then looks the item up through the adapter. With an item and a bound
   * service, it hands over the playlist, sends PLAY with the index and any saved resume position,
   * and binds if needed. Without a service nothing plays; autoPlayTrack and pendingAutoPlay cover
   * that case once the service connects.
   */
  private void playTrack(int itemPosition)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(itemPosition);
    }
    final AudioItem playItem;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null)
    {
      playItem = adapter.getItem(itemPosition);
    }
    else
    {
      playItem = null;
    }
    if ((playItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.callara.extra.TRACK_INDEX", itemPosition);
      // A saved position of 0 or more is sent as SEEK_TO. For example, 90000 resumes there, while
      // -1 sends no extra and playback starts without a seek.
      if (audioCacheService != null)
      {
        int seekTo = audioCacheService.getPosition(playItem.uri);
        if (seekTo >= 0)
        {
          intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
        }
      }
      startService(intent);
      
      // The title view reference is dropped so the next setTrackTitle looks it up again.
      trackTitleView = null;
      // The PLAY intent doubles as the bind intent. playerBinding blocks onStart from starting a
      // second bind before the callback arrives.
      if (!playerBound)
      {
        playerBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }
  
  /**
   * Refuses when external storage is not mounted, when there is no playlist or valid row, when the
   * item is a live stream, or when a ringtone is requested on a device without telephony.
   * Otherwise it starts SetRingtoneService with the item, the playlist folder and the type. Every
   * refusal shows a long toast.
   */
  private void setRingtone(int itemPosition, int ringtoneType)
  {
    boolean externalStorageIsMounted = isExternalStorageMounted();
    if (externalStorageIsMounted)
    {
      if (playlist != null)
      {
        AudioItem selectedItem;
        boolean canSaveSelectedItem;
        
        if (playlist.isValidIndex(itemPosition))
        {
          selectedItem = playlist.getItem(itemPosition);
          canSaveSelectedItem = (selectedItem != null); 
        }
        else
        {
          selectedItem = null;
          canSaveSelectedItem = false;
        }
        
        if ((canSaveSelectedItem) && (selectedItem != null))
        {
          if (selectedItem.type.isLiveStream())
          {
            String text = getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          }
          else
          {
            // Devices without telephony can still set notification and alarm sounds; only the
            // ringtone type is refused.
            if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
            {
              int textId = R.string.unable_to_set_ringtone_on_wifi;
              Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", selectedItem);
              ringtoneIntent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", 
                  playlist.folder);
              ringtoneIntent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", 
                  ringtoneType);
              startService(ringtoneIntent);
            }
          }
        }
        else
        {
          int textId = R.string.error_could_not_get_selected_item;
          Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
        }
      }
      else 
      {
        int textId = R.string.error_no_playlist;
        Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
      }
    }
    else 
    {
      final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
      String text = getString(R.string.unable_to_set_no_external_storage, 
          ringtoneTypeName);
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Produces "podcast_event": "Podcast" lower-cased plus the "_event" suffix.
   */
  private static String getAnalyticsEvent()
  {
    return ("Podcast").toLowerCase() + "_event";
  }

  /**
   * Fills a row's menu from playlist, playback and cache state. Local, non-remote, already
   * downloaded or null items get Play, Pause, Stop, Rewind and Delete. Remote items not yet
   * downloaded get Download, Cancel, Stream and playback entries. Without a cache service only
   * Share is added, and an invalid row gets nothing.
   */
  @Override
  public void populateContextMenu(ContextMenu menu, int itemPosition)
  {
    if ((playlist != null) && playlist.isValidIndex(itemPosition))
    {
      AudioItem item = playlist.getItem(itemPosition);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null)
      {
        // This branch takes every item that can play without a fresh download.
        if ((item == null) ||
            !item.isRemote() ||
            item.isLocalFile() ||
            audioCacheService.isDownloaded(item.uri))
        {
          AudioService.PlaybackState state;
          // A row counts as current only when the service holds the same playlist and this row is
          // its current index.
          boolean isCurrentTrack = ((audioService != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemPosition));
          // The state comes from the playlist object, which setPlaylistFromService and
          // playerConnection keep aligned with the service.
          state = playlist.playbackState;
          
          // Play is hidden only for the current track while it plays, so a paused current track
          // shows Play, Stop and possibly Rewind.
          if (!isCurrentTrack || (state != AudioService.PlaybackState.Playing))
          {
            menu.add(GROUP_ID_PLAY, itemPosition, Menu.NONE,
                R.string.audio_context_menu_play);
          }
          if (isCurrentTrack)
          {
            if ((state == AudioService.PlaybackState.Playing) ||
                (state == AudioService.PlaybackState.Preparing))
            {
              menu.add(GROUP_ID_PAUSE, itemPosition, Menu.NONE,
                  R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped)
            {
              menu.add(GROUP_ID_STOP, itemPosition, Menu.NONE,
                  R.string.audio_context_menu_stop);
            }
            // Rewind appears only past position 0: the live position for the current track, or the
            // saved cache position for other rows.
            if ((audioService != null) && (audioService.getCurrentPosition() > 0))
            {
              menu.add(GROUP_ID_REWIND, itemPosition, Menu.NONE,
                  R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getPosition(item.uri) > 0)
          {
            menu.add(GROUP_ID_REWIND, itemPosition, Menu.NONE,
                R.string.audio_context_menu_rewind);
          }
          
          if ((item != null) &&
              audioCacheService.isDownloaded(item.uri))
          {
            menu.add(GROUP_ID_DELETE_CACHED, itemPosition, Menu.NONE,
                R.string.audio_context_menu_delete);
          }
        }
        else
        {
          // Download entries need downloadOptionsEnabled and a cache status outside QUEUED,
          // DOWNLOADING, DOWNLOADED and PLAYING.
          if (downloadOptionsEnabled &&
              (audioCacheService != null))
          {
            boolean mayNeedDownload = false;
            CacheItem.CacheState state;
            String uri = item.uri;
            if (audioCacheService != null)
            {
              state = audioCacheService.getStatus(uri);
              // STREAMING passes this test, but the next check drops Download & Play for it, so a
              // streaming item offers only Download.
              if ((state != CacheItem.CacheState.QUEUED) &&
                  (state != CacheItem.CacheState.DOWNLOADING) &&
                  (state != CacheItem.CacheState.DOWNLOADED) &&
                  (state != CacheItem.CacheState.PLAYING))
              {
                mayNeedDownload = true;
              }
            }
            if (mayNeedDownload)
            {
              CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
              if (cacheState != CacheItem.CacheState.STREAMING)
              {
                menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_download_and_play);
              }
              menu.add(GROUP_ID_DOWNLOAD, itemPosition, Menu.NONE,
                  R.string.audio_context_menu_download);
            }
          }
        
          boolean downloading = false;
          CacheItem.CacheState downloadState;
          downloadState = audioCacheService.getStatus(item.uri); 
          // Cancel is offered only while the status is DOWNLOADING, not while an item is merely
          // QUEUED.
          downloading = (downloadState == CacheItem.CacheState.DOWNLOADING);
          if (downloading)
          {
            menu.add(GROUP_ID_CANCEL_DOWNLOAD, itemPosition, Menu.NONE,
                R.string.audio_context_menu_cancel_download);
          }
        
          boolean streamEnabled = false;
          CacheItem.CacheState streamState;
          streamState = audioCacheService.getStatus(item.uri); 
          // Stream appears unless the item is already streaming, downloading, downloaded or
          // playing.
          streamEnabled = ((streamState != CacheItem.CacheState.STREAMING) &&
              (streamState != CacheItem.CacheState.DOWNLOADING) &&
              (streamState != CacheItem.CacheState.DOWNLOADED) &&
              (streamState != CacheItem.CacheState.PLAYING));
          if (streamEnabled)
          {
            menu.add(GROUP_ID_STREAM, itemPosition, Menu.NONE,
                R.string.audio_context_menu_stream);
          }
          
          boolean isCurrentTrack = ((audioService != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemPosition));
          
          // This branch asks the service whether it is playing or paused, where the local branch
          // reads playlist.playbackState instead.
          if (isCurrentTrack && audioService.isPlaying())
          {
            menu.add(GROUP_ID_PAUSE, itemPosition, Menu.NONE,
                R.string.audio_context_menu_pause);
          }
          if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
          {
            menu.add(GROUP_ID_STOP, itemPosition, Menu.NONE,
                R.string.audio_context_menu_stop);
            if (audioService != null)
            {
              if (audioService.getCurrentPosition() > 0)
              {
                menu.add(GROUP_ID_REWIND, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_rewind);
              }
            }
          }
          else if (audioCacheService.getPosition(item.uri) > 0)
          {
            menu.add(GROUP_ID_REWIND, itemPosition, Menu.NONE,
                R.string.audio_context_menu_rewind);
          }
        }
      }
      
      // Share follows any valid row, whether or not the cache service is bound.
      if (contextShareEnabled)
      {
        menu.add(GROUP_ID_SHARE, itemPosition, Menu.NONE,
            R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * The item id is the row and the group is the action. Every group listed here counts as handled
   * even when its preconditions fail, so those items never reach the superclass. Unknown groups
   * and id -1 fall through to it.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    // only starting playback or a download is reported to analytics
    boolean logEvent = false;
    
    final int itemPosition = item.getItemId();
    if (itemPosition != ITEM_ID_NONE)
    {
      switch (item.getGroupId())
      {
        case GROUP_ID_SHARE:
        {
          // Shares the item's description, or the default title when the description is empty, as
          // plain text through ACTION_SEND. Errors show a toast and send nothing.
          if (contextShareEnabled)
          {
            Intent sendIntent = null;
            Playlist playlist = this.playlist;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemPosition);
              if (audioItem != null)
              {
                String description = null;
                description = describeItem(audioItem);
                if (description.length() == 0)
                {
                  description = getString(R.string.listening_to,
                      ResourceLookup.getName(this, defaultTitleId));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
              }
              else
              {
                int textId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
              }
            }
            else 
            {
              int textId = R.string.error_no_playlist;
              Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null)
            {
              startActivity(sendIntent);
            }
          }
          handled = true;
          break;
        }
          
        // Write-settings access is required first, then the storage permission. A missing
        // write-settings grant goes to the settings screen, and onActivityResult continues with
        // setRingtoneWithPermission.
        case GROUP_ID_SET_RINGTONE:
          if (ringtonePermissionPending)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemPosition);
            }
            else
            {
              requestWriteSettings(PERMISSION_REQUEST_CODE_RINGTONE, itemPosition);
            }
          }
          handled = true;
          break;
          
        case GROUP_ID_SET_ALARM:
          if (alarmPermissionPending)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(PERMISSION_REQUEST_CODE_ALARM, itemPosition);
            }
            else
            {
              requestWriteSettings(PERMISSION_REQUEST_CODE_ALARM, itemPosition);
            }
          }
          handled = true;
          break;
          
        case GROUP_ID_SET_NOTIFICATION:
          if (notificationPermissionPending)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, itemPosition);
            }
            else
            {
              requestWriteSettings(PERMISSION_REQUEST_CODE_NOTIFICATION, itemPosition);
            }
          }
          handled = true;
          break;
          
        // Stores the item and shows the loading dialog. onPrepareDialog reads trackInfoItem to
        // start the matching info task.
        case GROUP_ID_VIEW_METADATA:
        {
          if (playlist != null)
          {
            final AudioItem playItem;
            playItem = playlist.getItem(itemPosition);
            if (playItem != null)
            {
              trackInfoItem = playItem;
              showDialog(DIALOG_LOADING_TRACK_INFO);
            }
          }
          handled = true;
          break;
        }
          
        // Only remote, non-live items qualify. A play PendingIntent with a fresh request code is
        // handed to the cache service to fire after the download. When the cache service is not
        // bound, the same request is sent as a DOWNLOAD intent with AUTOPLAY extras.
        case GROUP_ID_DOWNLOAD_AND_PLAY:
        {
          if (playlist != null)
          {
            AudioItem downloadItem = playlist.getItem(itemPosition);
            if (downloadItem != null)
            {
              if (downloadItem.isRemote())
              {
                if (!downloadItem.type.isLiveStream())
                {
                  int requestCode = IdGenerator.nextId();
                  PendingIntent pi = buildPlayPendingIntent(this, playlist, itemPosition, 
                      downloadItem.title, requestCode); 
                  if (pi != null)
                  {
                    if (audioCacheService != null)
                    {
                      audioCacheService.startDownload(downloadItem.uri, false,
                          true, pi);
                    }
                    else
                    {
                      Intent downloadIntent =
                          new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.callara.extra.FROM_URI",
                          downloadItem.uri);
                      downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pi);
                      startService(downloadIntent);
                    }
                    logEvent = true;
                  }
                  else
                  {
                    int textId = R.string.error_unable_to_start_audio_service;
                    Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
          handled = true;
          break;
        }
        
        // Same checks as Download & Play, but without a play request. The unbound fallback sends
        // AUTOPLAY false.
        case GROUP_ID_DOWNLOAD:
        {
          if (playlist != null)
          {
            AudioItem downloadItem = playlist.getItem(itemPosition);
            if (downloadItem != null)
            {
              if (downloadItem.isRemote())
              {
                if (!downloadItem.type.isLiveStream())
                {
                  if (audioCacheService != null)
                  {
                    audioCacheService.download(downloadItem.uri, false);
                  }
                  else
                  {
                    Intent downloadIntent =
                        new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.callara.extra.FROM_URI",
                        downloadItem.uri);
                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                  }
                }
              }
            }
          }
          handled = true;
          break;
        }
        
        // Cancelling needs the bound cache service. No intent fallback exists for it.
        case GROUP_ID_CANCEL_DOWNLOAD:
        {
          if ((playlist != null) && (audioCacheService != null))
          {
            AudioItem cancelItem = playlist.getItem(itemPosition);
            if (cancelItem != null)
            {
              audioCacheService.cancelDownload(cancelItem.uri);
            }
          }
          handled = true;
          break;
        }
        
        // Stream and Play share playTrack; the source to play is not chosen here.
        case GROUP_ID_STREAM:
          /* fall-through */
        case GROUP_ID_PLAY:
          playTrack(itemPosition);
          handled = true;
          logEvent = true;
          break;
          
        // Pause and Stop act only on the service's current row of this same playlist. The service
        // is marked active with player type 2 before the intent is sent.
        case GROUP_ID_PAUSE:
          if ((audioService != null) &&
              (playlist != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemPosition))
          {
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
         
        case GROUP_ID_STOP:
          if ((audioService != null) &&
              (playlist != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemPosition))
          {
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
          handled = true;
          break;
         
        // For the current row the service seeks to 0 and the cache position resets. For other rows
        // only the saved cache position resets, which needs the cache service. The list is redrawn
        // so the progress shows zero.
        case GROUP_ID_REWIND:
          if ((audioService != null) &&
              (playlist != null))
          {
            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemPosition));
            if (isCurrent)
            {
              audioService.playerType = 2;
              audioService.setActive(true);
              audioService.seekTo(0);
              
              if (audioCacheService != null)
              {
                audioCacheService.setLevel(playlist.getUri(itemPosition), 0);
              }
              handled = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setLevel(playlist.getUri(itemPosition), 0);
              handled = true;
            }
            if (handled)
            {
              RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
              if (recyclerAdapter != null)
              {
                recyclerAdapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
          
        // Deletion goes through the bound cache service, or through a DELETE intent that starts it
        // when unbound.
        case GROUP_ID_DELETE_CACHED:
        {
          if (playlist != null)
          {
            AudioItem deleteItem = playlist.getItem(itemPosition);
            if (deleteItem != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteDownload(deleteItem.uri);
              }
              else
              {
                Intent deleteIntent =
                    new Intent("com.callara.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.callara.extra.FROM_URI", deleteItem.uri);
                startService(deleteIntent);
              }
            }
          }
          handled = true;
          break;
        }
      }
    }
    // Only items not handled above reach the superclass.
    if (!handled)
    {
      handled = super.onContextItemSelected(item);
    }
    else if (logEvent)
    {
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    }
    return handled;
  }
  
  /**
   * Sets up the list, restores dialog, status and menu flags, and reads AutoPlayTrack. If the
   * manager is idle, an expandable playlist is loaded from file and any other is built from the
   * resource arrays. If the manager is busy, the pending broadcast delivers the list, and the
   * spinner shows only during expansion.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    boolean restoreShowingTrackInfo = false;
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Podcast_1598721227_20baf49213_activity_title);
    
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (defaultTitleId == -1)
    {
      defaultTitleId = ResourceLookup.getId(this);
    }
    
    // Bundle keys match those written in onSaveInstanceState. Missing keys give null, false or 0.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
      
      // A stored item means a track-info fetch was cut off, which later forces a fresh playlist
      // load.
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
      {
        restoreShowingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      
      // Restoring the spinner request lets onCreateOptionsMenu start the spinner once the refresh
      // item exists again.
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
    }
    
    final Intent launch = getIntent();
    if (launch != null)
    {
      autoPlayTrack = launch.getIntExtra("AutoPlayTrack", -1);
      
      launch.getBooleanExtra("fromNotification", false);
    }
    
    pendingAutoPlay = false;
    
    // The manager is idle, so the playlist is requested or built here.
    if (!Podcast_1598721227_20baf49213_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1598721227_20baf49213_track_types,
            R.array.Podcast_1598721227_20baf49213_track_files);
      
      if (playlistExpandable)
      {
        needsRefresh = true;
        
        // The default limit is 1000*60*60*24 = 86,400,000 ms, one day, which fits in an int. While
        // track info is shown or being restored the limit is 0.
        long maxAge = (showingTrackInfo || restoreShowingTrackInfo) ? 0 :
          (1000 * 60 * 60 * 24);

        loadPlaylist(maxAge);
      }
      else
      {
        // The four resource arrays are parallel: files, titles, descriptions and types. The id and
        // item class match those set in expandPlaylist.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Podcast_1598721227_20baf49213/podcast_playlist_0";
        builder = builder.addTracks(this, R.array.Podcast_1598721227_20baf49213_track_files,
            R.array.Podcast_1598721227_20baf49213_track_titles,
            R.array.Podcast_1598721227_20baf49213_track_descriptions,
            R.array.Podcast_1598721227_20baf49213_track_types);
        RepeatMode repeat = RepeatMode.OFF;
        ShuffleMode order = getPlayOrder();
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = order;
        builder.repeatMode = repeat;
        builder.itemClassName = "com.callara.Podcast_1598721227_20baf49213_Episode";
        
        // updateAdapter creates the adapter on this first call, then restores the scroll position.
        playlist = builder.build();
        
        updateAdapter();
      }
    }
    else
    {
      // Without a saved bundle the flags are computed here; with one, onCreate already restored
      // them.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1598721227_20baf49213_track_types,
            R.array.Podcast_1598721227_20baf49213_track_files);
        needsRefresh = playlistExpandable;
      }
      if (Podcast_1598721227_20baf49213_PlaylistManager.isExpanding(this))
      {
        showRefreshSpinner();
      }
    }
    
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);
 
    // Records the display rotation, or leaves -1 when there is no display.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }
  }
  
  /**
   * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist and to those
   * the manager delivers.
   */
  private ShuffleMode getPlayOrder()
  {
    ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
    
    if (playOrder == null)
    {
      if (playlist != null)
      {
        playOrder = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        playOrder = audioService.getShuffleMode();
      }
      else
      {
        playOrder = ShuffleMode.SEQUENTIAL;
      }
    }
    
    return playOrder;
  }
  
  /**
   * Reads the saved "listIndex" from this activity's own preferences, with 0 as the default, and
   * scrolls there.
   */
  private void restoreScrollPosition()
  {
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      final int firstVisiblePosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(firstVisiblePosition);
      }
    }
  }
  
  /**
   * Saves the first fully visible row, 0 when none is fully visible, along with the playback state
   * name and current index, using a synchronous commit.
   */
  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION)
      {
        firstVisiblePosition = 0;
      }
      final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null)
      {
        final SharedPreferences.Editor editor = settings.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisiblePosition);
          
          if (playlist != null)
          {
            editor.putString("playerState",
                playlist.playbackState.name());
            editor.putInt("currentTrack",
                playlist.getCurrentIndex());
          }
          
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
   * before every show. The loading dialog spins indeterminately and can be cancelled.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case DIALOG_LOADING_TRACK_INFO:
      {
        ProgressDialog progressDialog = null;
        progressDialog = new ProgressDialog(this);
        ProgressDialog dlg = progressDialog;
        dlg.setMessage(getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancel acts only while a task runs. It stops the task, forgets the item and removes
            // the dialog, so the next request creates a new one.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_LOADING_TRACK_INFO);
            }
          }
        });
        dialog = dlg;
        break;
      }
      case DIALOG_TRACK_INFO:
      {
        // The body is inflated without a parent and kept for onPrepareDialog and for saving the
        // scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = null;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog.Builder dlg = builder;
          dialog = dlg.setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  // OK and cancel both clear showingTrackInfo, so the dialog is not refilled or
                  // its scroll saved afterwards.
                  showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }).create();
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  /**
   * For the info dialog it fills every section from the trackInfo* fields. For the loading dialog
   * it starts fetching info for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        // Each section's heading, line and text are shown only with a non-empty value; otherwise
        // all three are GONE, leaving no empty heading. The title is always shown, with
        // track_has_no_title as the fallback.
        if (showingTrackInfo && (trackInfoView != null))
        {
          View heading;
          View line;
          TextView textView = null;
          TextView titleTextView =
              (TextView)trackInfoView.findViewById(R.id.title_text); 
          if (titleTextView != null)
          {
            if ((trackInfoTitle != null) &&
                (trackInfoTitle.length() > 0))
            {
              titleTextView.setText(trackInfoTitle);
            }
            else
            {
              titleTextView.setText(R.string.track_has_no_title);
            }
          }
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          
          if ((trackInfoArtist != null) &&
              (trackInfoArtist.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text); 
          
          if ((trackInfoAlbum != null) &&
              (trackInfoAlbum.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          
          if ((trackInfoYear != null) &&
              (trackInfoYear.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text); 
          
          if ((trackInfoShoutcast != null) &&
              (trackInfoShoutcast.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text); 
          
          if ((trackInfoDescription != null) &&
              (trackInfoDescription.length() > 0))
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              
              // Scrolling is posted so it runs after layout, restoring the offset saved before
              // recreation, or 0 for new info.
              final ScrollView scrollView =
                  (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
        
      // Live streams fetch stream statistics through Downloader, unless the URL last failed. Asset
      // files are read through AssetInfoTask, and other files through StreamInfoTask. A null item
      // gets a toast and the loading dialog is removed.
      case DIALOG_LOADING_TRACK_INFO:
      {
        final AudioItem infoItem = trackInfoItem;
        if (infoItem != null)
        {
          if (infoItem.type.isLiveStream())
          {
            if (isNewBadHtml(infoItem.uri))
            {
              // trackInfoItem stays set while the fetch runs, so onSaveInstanceState can record
              // it.
              trackInfoItem = infoItem;
              Downloader.DownloadListener listener =
                  new Downloader.DownloadListener()
              {
                @Override
                public void onStreamInfo(final StreamInfo info)
                {
                  showTrackInfo(infoItem, info);
                }

                @Override
                public void onError(String url, int errorCode)
                {
                  // Only codes -3 and -1 record the url as the last bad one.
                  if (errorCode == -3 || errorCode == -1)
                  {
                    // Stored so isNewBadHtml skips this URL on the next request.
                    lastBadHtml = url;
                  }
                }
              };
              Downloader downloader = new Downloader(listener);
              trackInfoTask = downloader;
              final String [] urls = { infoItem.uri };
              downloader.execute(urls);
            }
            else
            {
              // A URL that failed last time shows the item's own title and description at once,
              // with no network call.
              showTrackInfo(infoItem, StreamInfo.empty());
            }
          }
          else
          {
            trackInfoItem = infoItem;
            // Tags read from a file fill artist, album and year; when none could be read (null),
            // those are left empty, as for a stream without metadata.
            TrackInfoListener listener =
                new TrackInfoListener()
                {
                  @Override
                  public void onTrackInfo(final TrackInfo info)
                  {
                    // The task and item are cleared before posting, so a later save does not
                    // record a finished fetch.
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (uiHandler != null)
                    {
                      uiHandler.post(new Runnable()
                      {
                        @Override
                        public void run()
                        {
                          removeDialog(DIALOG_LOADING_TRACK_INFO);
                          // File tracks take the title and description from the playlist item; the
                          // stream statistics section is left empty.
                          trackInfoTitle = infoItem.title;
                          trackInfoShoutcast = "";
                          trackInfoArtist = (info != null) ? info.artist : "";
                          trackInfoAlbum = (info != null) ? info.album : "";
                          trackInfoYear = (info != null) ? info.year : "";
                          trackInfoDescription = infoItem.description;
                          trackInfoScrollY = 0;
                          showingTrackInfo = true;
                          showDialog(DIALOG_TRACK_INFO);
                        }
                      });
                    }
                  }
                };
              
            // Asset paths get the playlist folder as a prefix when it is non-empty; for example,
            // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
            if (infoItem.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              trackInfoTask = assetTask;
              try
              {
                String filePath = infoItem.uri;
                
                String assetsFolder = playlist.folder;
                if ((assetsFolder != null) && !"".equals(assetsFolder)) 
                {
                  filePath = assetsFolder + '/' + filePath;
                }
             
                // openFd throws IOException for an asset that is missing or cannot be opened as a
                // descriptor. The catch below then reports it and removes the loading dialog.
                AssetFileDescriptor afd = getAssets().openFd(filePath);
                assetTask.execute(afd);
              }
              catch (IOException e)
              {
                e.printStackTrace();
                trackInfoTask = null; 
                trackInfoItem = null; 
                if (uiHandler != null)
                {
                  uiHandler.post(new Runnable() 
                  {
                    @Override
                    public void run()
                    {
                      String message = getString(R.string.error_get_track_info, infoItem.uri);
                      Toast.makeText(Podcast_1598721227_20baf49213.this, message, Toast.LENGTH_LONG).show();
                      removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                  });
                }
              }
            }
            else
            {
              StreamInfoTask streamTask = new StreamInfoTask(listener);
              trackInfoTask = streamTask;
              final String [] urls = { infoItem.uri };
              streamTask.execute(urls);
            }
          }
        }
        else
        {
          // The toast and the dialog removal are posted to the main thread through uiHandler.
          if (uiHandler != null)
          {
            uiHandler.post(new Runnable()
            {
              @Override
              public void run()
              {
                int textId = R.string.error_get_info_no_track_selected;
                Toast.makeText(Podcast_1598721227_20baf49213.this, textId, Toast.LENGTH_LONG).show();
                removeDialog(DIALOG_LOADING_TRACK_INFO);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Clears the task and pending item, then on the main thread removes the loading dialog, builds
   * the title and stream-statistics text, empties the artist, album and year fields, and shows the
   * info dialog. The parameter shadows the field, so the field is reached through this.
   */
  private void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo info)
  {
    trackInfoTask = null;
    this.trackInfoItem = null;
    if (uiHandler != null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_LOADING_TRACK_INFO);
        
          // Lines are joined with the platform line separator.
          final String shoutcastSeparator = System.getProperty("line.separator");
          String shoutcastText;
          
          // Null, or the object returned by StreamInfo.empty() compared by reference, means no
          // statistics: only the item title, with empty statistics text.
          if ((info == null) ||
              (info == StreamInfo.empty()))
          {
            trackInfoTitle = trackInfoItem.title;
            
            shoutcastText = ""; 
          }
          else
          {
            // A non-empty song title goes under the item title after a blank line, for example
            // "Radio" + sep + sep + "Song".
            if (info.getSongTitle().length() > 0)
            {
              trackInfoTitle = trackInfoItem.title + shoutcastSeparator + shoutcastSeparator + info.getSongTitle();
            }
            else
            {
              trackInfoTitle = trackInfoItem.title;
            }
            
            // Statistics lines in order: online status (any nonzero status counts as online),
            // current and unique listeners, peak, maximum and bitrate. The bitrate line has no
            // trailing separator.
            String string = getString(info.status != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline);
            shoutcastText = string + shoutcastSeparator;
            string = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcastText += string + shoutcastSeparator;
            string = getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastText += string + shoutcastSeparator;
            string = getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastText += string + shoutcastSeparator;
            string = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcastText += string;
          }
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = ""; 
          trackInfoAlbum = ""; 
          trackInfoYear = ""; 
          trackInfoDescription = trackInfoItem.description;
          
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(trackInfoItem.uri);
        }
      });
    }
  }

  /**
   * On connect, takes the service, then reconciles playlists. If the service holds a non-empty
   * list that is the same playlist, the activity adopts that very object, so both share one list.
   * If the service has no list or an empty one, it receives ours. A cache sync follows, then any
   * pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = (AudioService)serviceBinder.serviceReference.get();
      playerBound = true;
      
      if (playlist != null)
      {
        if (audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A non-empty service list belonging to another playlist is left alone, so playback of
          // it continues.
          if ((servicePlaylist != null) &&
              (servicePlaylist.size() != 0))
          {
            if (playlist.isSamePlaylist(servicePlaylist))
            {
              // Sharing the service's object lets index and playback state changes made by the
              // service show in the adapter.
              playlist = servicePlaylist;
              audioService.playerType = 2;
              audioService.setActive(true);
              
              PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (recyclerAdapter != null)
              {
                recyclerAdapter.setPlaylist(servicePlaylist);
              }
            }
          }
          else
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
          }
          cacheSyncTask = new CacheSyncTask();
          if (cacheSyncTask != null)
          {
            cacheSyncTask.execute();
          }
        
          // An explicit autoPlayTrack wins over pendingAutoPlay. Both are cleared so the auto-play
          // happens once.
          if (autoPlayTrack >= 0)
          {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            pendingAutoPlay = false;
          }
          else if (pendingAutoPlay)
          {
            playTrack(0);
            pendingAutoPlay = false;
          }
        }
      }
      supportInvalidateOptionsMenu();
    }
    
    // Only the bound flag is cleared here; onStop unbinds only while that flag is true.
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      playerBound = false;
    }
  };
  
  /**
   * On connect, loads the shared and the per-podcast cache files, marks the player active when it
   * holds this playlist, gives the adapter the service and starts a sync. LOADED broadcasts for
   * either file start another sync later.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
      cacheBound = true;
      
      // Two cache files are loaded: the shared one and this podcast's own.
      // AudioCacheServiceReceiver matches both names on LOADED.
      audioCacheService.preloadFile("audio_cache.dat");
      audioCacheService.loadCache("Podcast_1598721227_20baf49213_cache.dat");
      
      if (audioService != null)
      {
        if (playlist != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            audioService.setActive(true);
          }
        }
      }
      
      PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (recyclerAdapter != null)
      {
        recyclerAdapter.setCacheService(audioCacheService);
      }
      
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null)
      {
        cacheSyncTask.execute();
      }
    }
    
    // The adapter loses the service reference so rows stop reading cache state from it.
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheListener = null;
      
      PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (recyclerAdapter != null)
      {
        recyclerAdapter.setCacheService(null);
      }
    }
  };
  
  /**
   * Each tick shows the time view if the flag is set, otherwise hides it, and then flips the flag.
   * Starting from false, the first tick hides the view and the second shows it.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        int visibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
        currentTimeView.setVisibility(visibility);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });
  
  /**
   * Cancels any running track-info task and drops the item and service references before the
   * activity is destroyed.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }
  
  /**
   * Walks the playlist off the main thread and aligns cache entries with files and playback.
   * Missing files clear the downloaded flag, and DOWNLOADED entries are re-flagged or reset to
   * NONE. Allowed QUEUED items start downloading, stale PLAYING or STREAMING rows become STOPPED,
   * and the current row takes the service's state. It reports whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheSyncTask()
    {
    }
    
    @Override
    protected Boolean doInBackground(Void... params)
    {
      // The loop works on local copies, so onStop clearing the activity's fields does not affect a
      // pass already running.
      Playlist playlist = Podcast_1598721227_20baf49213.this.playlist;
      AudioCacheService audioCacheService =
          Podcast_1598721227_20baf49213.this.audioCacheService;
      boolean changed = false;
      int position;
      AudioItem pollItem;
      String uri;
      
      if ((playlist != null) &&
          (audioCacheService != null))
      {
        // With external storage unavailable, filePresent stays false for every entry, so every
        // downloaded flag is cleared.
        boolean useExternalStorage = StorageUtils.isExternalStorageAvailable();
        boolean allowDownloadInBackground = StorageUtils.isDownloadAllowed();
        
        if (audioService != null)
        {
          // This service-bound branch also updates playing states. The branch below without a
          // service only checks files.
          boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          
          AudioItem playItem;
          if (playlistIsPlaying)
          {
            playItem = audioService.getCurrentItem();
          }
          else
          {
            // The empty placeholder makes isSameAs false for every row when the service plays
            // another playlist.
            playItem = AudioItem.empty();
          }
          
          int count = playlist.size();
          // isCancelled is checked before each row, so onStop's cancel ends the pass at the next
          // item.
          for (position = 0;
               (position < count) && !isCancelled();
               ++position)
          {
            pollItem = playlist.getItem(position);
            if (pollItem != null)
            {
              uri = pollItem.uri;
              boolean isPlayItem = pollItem.isSameAs(playItem);
          
              if (audioCacheService.containsEntry(uri))
              {
                CacheItem item = audioCacheService.getItem(uri);
                // The file is checked only when the entry has a non-empty file name.
                if (item.downloaded)
                {
                  boolean filePresent = false;
                  if (useExternalStorage)
                  {
                    if (audioCacheService != null)
                    {
                      if ((item.fileName != null) && (item.fileName.length() > 0))
                      {
                        String filePath = audioCacheService.getFilePath(item.fileName); 
                        File file = new File(filePath);
                        filePresent = file.exists();
                      }
                    }
                  }
                  if (!filePresent)
                  {
                    audioCacheService.setFlag(uri, false);
                    changed = true;
                  }
                }
                else 
                {
                  // A DOWNLOADED state without the flag is confirmed against the file: a present
                  // file sets the flag, and a missing one resets the status to NONE.
                  if (item.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean filePresent = false;
                    if (useExternalStorage && !filePresent)
                    {
                      if (audioCacheService != null)
                      {
                        if ((item.fileName != null) && (item.fileName.length() > 0))
                        {
                          String filePath = audioCacheService.getFilePath(item.fileName); 
                          File file = new File(filePath);
                          filePresent = file.exists();
                        }
                      }
                    }
                    if (filePresent)
                    {
                      audioCacheService.setFlag(uri, true);
                    }
                    else
                    {
                      audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
                
                // The state was read before any setStatus call above, so a reset in this pass does
                // not affect these checks.
                CacheItem.CacheState state = item.state;
                if (allowDownloadInBackground &&
                    (state == CacheItem.CacheState.QUEUED))
                {
                  if (pollItem.isRemote() &&
                      !pollItem.type.isLiveStream())
                  {
                    audioCacheService.download(pollItem.uri, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING) ||
                         (state == CacheItem.CacheState.STREAMING))
                {
                  // A PLAYING or STREAMING row other than the service's current item of this
                  // playlist is reset to STOPPED.
                  if (!playlistIsPlaying || !isPlayItem)
                  {
                    audioCacheService.setStatus(uri,
                        CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current row takes STREAMING or PLAYING while audio plays, PAUSED while paused,
              // and keeps its state otherwise.
              if (playlistIsPlaying && isPlayItem)
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    audioCacheService.setStatus(uri,
                        CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    audioCacheService.setStatus(uri,
                        CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (audioService.isPaused())
                {
                  audioCacheService.setStatus(uri,
                      CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else 
        {
          // Without a service only downloaded flags and DOWNLOADED states are checked; playing
          // states are not touched.
          int count = playlist.size();
          for (position = 0;
               (position < count) && !isCancelled();
               ++position)
          {
            pollItem = playlist.getItem(position);
            if (pollItem != null)
            {
              uri = pollItem.uri;
              if (audioCacheService.containsEntry(uri))
              {
                CacheItem item = audioCacheService.getItem(uri);
                if (item.downloaded)
                {
                  boolean filePresent = false;
                  if (useExternalStorage)
                  {
                    if (audioCacheService != null)
                    {
                      if ((item.fileName != null) && (item.fileName.length() > 0))
                      {
                        String filePath = audioCacheService.getFilePath(item.fileName); 
                        File file = new File(filePath);
                        filePresent = file.exists();
                      }
                    }
                  }
                  // A present file leaves the entry as it is. Otherwise, including when storage is
                  // unavailable, the flag is cleared.
                  if (useExternalStorage && filePresent)
                  {
                    continue;
                  }
                  audioCacheService.setFlag(uri, false);
                  changed = true;
                }
                else 
                {
                  if (item.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean filePresent = false;
                    if (useExternalStorage)
                    {
                      if (audioCacheService != null)
                      {
                        if ((item.fileName != null) && (item.fileName.length() > 0))
                        {
                          String filePath = audioCacheService.getFilePath(item.fileName); 
                          File file = new File(filePath);
                          filePresent = file.exists();
                        }
                      }
                    }
                    if (filePresent)
                    {
                      audioCacheService.setFlag(uri, true);
                    }
                    else
                    {
                      audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return changed;
    }
    
    /**
     * The adapter is redrawn only for a pass that finished uncancelled and changed something.
     */
    @Override
    protected void onPostExecute(Boolean changed)
    {
      if (!isCancelled() && changed)
      {
        if (recyclerView != null)
        {
          RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
          if (recyclerAdapter != null)
          {
            recyclerAdapter.notifyDataSetChanged();
          }
        }
      }
    }
    
    @Override
    protected void onCancelled()
    {
    }
  }
  
  /**
   * Reacts to the playback service's broadcasts only while the service holds this playlist. State
   * changes redraw the list, position changes move the seek bar and time text while a seek bar
   * exists, and errors show their message as the track title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      
      if (!isPlaylistPlaying())
      {
        return;
      }
      
      if ("com.callara.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.callara.extra.STATE"); 
        
        intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
        
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter != null)
        {
          recyclerAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
      {
        // The position extra defaults to 0 and is formatted by TimeFormatter for the time view.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          if (currentTimeView == null)
          {
            currentTimeView = (TextView)findViewById(R.id.time_current);
          }
          if (currentTimeView != null)
          {
            currentTimeView.setText(TimeFormatter.formatTime(position));
          }
        }
      }
      else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.callara.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }
  
  /**
   * Reads the service position into the seek bar and time text, showing "0:00" when the position
   * is -1. It re-posts itself every 1000 ms only while the service is playing, so it stops by
   * itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            if (currentTimeView == null)
            {
              currentTimeView = (TextView)findViewById(R.id.time_current);
            }
            if (currentTimeView != null)
            {
              currentTimeView.setText(TimeFormatter.formatTime(position));
            }
          }
          else
          {
            seekBar.setProgress(position);
            if (currentTimeView == null)
            {
              currentTimeView = (TextView)findViewById(R.id.time_current);
            }
            if (currentTimeView != null)
            {
              currentTimeView.setText("0:00");
            }
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };
  
  /**
   * True when the service holds the same playlist, whether or not audio is actually playing.
   */
  private boolean isPlaylistPlaying()
  {
    boolean playing = ((audioService != null) && (playlist != null) &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
    return playing;
  }
  
  /**
   * Refreshes rows on cache status changes, toasts a deletion that belongs to this playlist,
   * resyncs after either cache file loads, and toasts cache error messages.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter != null)
        {
          recyclerAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
          String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0))
          {
            if (playlist != null)
            {
               playlist.indexOfUri(uri);
            }
          }
        }
        else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0))
          {
            // The deletion toast appears only when the URI belongs to this playlist.
            if ((playlist != null) && (playlist.indexOfUri(uri) != -1))
            {
              int textId = R.string.downloaded_file_deleted;
              Toast.makeText(Podcast_1598721227_20baf49213.this, textId, Toast.LENGTH_LONG).show();
            }
          }
        }
        else if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
        {
          String fileName = intent.getStringExtra(
                  "com.callara.extra.FILENAME");
          // Only the two files loaded by this activity trigger a new sync and a redraw.
          if ((fileName != null) &&
              (fileName.equals("audio_cache.dat") ||
                  fileName.equals("Podcast_1598721227_20baf49213_cache.dat")))
          {
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
              cacheSyncTask.execute();
            }
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null)
            {
              recyclerAdapter.notifyDataSetChanged();
            }
          }
        }
        else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
        {
        }
        else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
        {
          String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0))
          {
            Toast.makeText(Podcast_1598721227_20baf49213.this, message, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }
    
  /**
   * With the refresh item present its action view is expanded now, and the pending flag is
   * cleared. Otherwise the flag is set, so onCreateOptionsMenu expands the view once the item
   * exists.
   */
  private void showRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    }
    else
    {
      refreshSpinning = true;
    }
  }
  
  /**
   * Collapses the refresh item when present and always clears the pending flag, so a later menu
   * rebuild does not restart it.
   */
  private void hideRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }
  
  /**
   * Creates or updates the adapter and restores the scroll position. With a playlist and a
   * service, it then runs a requested auto-play only when the service is stopped, or paused on
   * another playlist, so it never interrupts current playback. With no request it returns early.
   */
  private void updateAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
          playlist, audioCacheService, R.layout.podcast_list_row_podcast_1598721227_20baf49213);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null)
        {
          adapter.setCacheService(audioCacheService);
        }
      }
    }
    restoreScrollPosition();
    
    if ((playlist != null) &&
        (audioService != null))
    {
      boolean autoPlay = false;
      boolean samePlaylist;
      // autoPlayTrack is cleared here whether or not it played, so a refused auto-play is not
      // retried.
      if (autoPlayTrack >= 0)
      {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        autoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist);
        if (autoPlay) 
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (pendingAutoPlay)
      {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        autoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist);
        if (autoPlay) 
        {
          playTrack(0);
        }
      }
      else
      {
        return;
      }
      pendingAutoPlay = false;
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  /**
   * After the write-settings screen, a granted setting resumes the pending ringtone request at its
   * storage-permission step. A denied one drops the request.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_CODE_ACTION_WRITE_SETTINGS:
        if (canWriteSettings())
        {
          if (pendingPermissionRequest != -1 &&
              pendingItemPosition != -1)
          {
            setRingtoneWithPermission(pendingPermissionRequest, pendingItemPosition);
          }
        }
        else
        {
          pendingPermissionRequest = -1;
          pendingItemPosition = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * For expandable playlists it checks the manager's stored status on restart. EXPANDED triggers a
   * new expansion, SAVED reloads the file with a one-day limit (86,400,000 ms), and any other
   * status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    if (playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus status = Podcast_1598721227_20baf49213_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long oneDay = 1000 * 60 * 60 * 24;
        long maxAge = oneDay;
        loadPlaylist(maxAge);
      }
    }
  }
  
  /**
   * Reads the default play mode, binds the playback service unless bound or binding, starts and
   * binds the cache service or reloads its files when already bound, and registers the four local
   * receivers. Each receiver is registered only while its field is null, which onStop restores.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    
    if (!playerBound &&
        !playerBinding)
    {
      playerBinding = true;
      Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (!cacheBound && !cacheConnecting)
    {
      cacheConnecting = true;
      Intent intent = new Intent("com.callara.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // The cache service is both started and bound, so it is created before the bind completes.
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
          Context.BIND_IMPORTANT);
    }
    else
    {
      // An already bound cache service just reloads both cache files.
      if (cacheBound)
      {
        if (audioCacheService != null)
        {
          audioCacheService.preloadFile("audio_cache.dat");
          audioCacheService.loadCache("Podcast_1598721227_20baf49213_cache.dat");
        }
      }
    }
    
    if (cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.callara.AudioCache.broadcast.DELETED");
      filter.addAction("com.callara.AudioCache.broadcast.LOADED");
      filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.callara.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null)
      {
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
    
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
      filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.callara.broadcast.POSITION_CHANGED");
      filter.addAction("com.callara.broadcast.TRACK_CHANGED");
      filter.addAction("com.callara.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.callara.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }
  
  /**
   * Saves an expandable playlist unless the manager is busy, cancels the sync, unbinds the player,
   * detaches the adapter, saves the cache, then unbinds the cache service. Receivers are
   * unregistered and view references dropped. saveCache runs before audioCacheService is set to
   * null, so it still gets the service.
   */
  @Override
  public void onStop()
  {
    super.onStop();
  
    if (playlistExpandable)
    {
      if (!Podcast_1598721227_20baf49213_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (playerBound)
    {
      unbindService(playerConnection);
      playerBound = false;
      playerBinding = false;
    }
    
    // The adapter stops reading a service that is about to be unbound.
    PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (recyclerAdapter != null)
    {
      recyclerAdapter.setCacheService(null);
    }
    
    AudioCacheService.saveCache(this, audioCacheService);
    
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheConnecting = false;
      audioCacheService = null;
    }
    if (cacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // View references are dropped; setTrackTitle and the time updates look them up again when
    // needed.
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }
  
  /**
   * Saves the scroll position and playback state whenever the activity leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveScrollPosition();
    
    retainingConfig = false;
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Marks a retained configuration change; onPause clears the mark again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    
    Object result = super.onRetainCustomNonConfigurationInstance();
    return result;
  }
  
  /**
   * Writes the keys that onCreate reads. The dialog scroll offset is written only while the info
   * dialog is showing, so otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);
  }
  
  /**
   * Pins Share to the toolbar or removes it, and keeps Refresh only when needsRefresh. A spinner
   * requested before the menu existed is started here. The base class finishes the menu with the
   * same inflater.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    
    if (shareActionEnabled)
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
    if (needsRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
      {
        showRefreshSpinner();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    boolean result = super.onCreateOptionsMenu(menuInflater, menu, true);
    
    return result;
  }
  
  /**
   * "Go to current track" is visible only while the service holds this playlist and it has a
   * current row.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      boolean enabled;
      if ((playlist != null) && (audioService != null))
      {
        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
        int itemPosition = playlist.getCurrentIndex();
        enabled = isCurrentTrack && (itemPosition != -1);
      }
      else
      {
        enabled = false;
      }
      item.setVisible(enabled);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    String text;
    boolean handled = false;
    switch (item.getItemId())
    {
      // Repeat items need a playlist and show no toast, since the message argument is null.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          handled = true;
          RepeatMode mode = RepeatMode.OFF;
          setRepeatMode(mode, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          handled = true;
          RepeatMode mode = RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          handled = true;
          RepeatMode mode = RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
        }
        break;
      // Stop is sent whether or not the service plays this playlist.
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      // Refresh saves the scroll position first, so updateAdapter returns to it after the expanded
      // list arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        handled = true;
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      // Uses the same test as onPrepareOptionsMenu. It publishes the playlist to the manager, then
      // opens the episode screen at the current row with CLEAR_TOP.
      case R.id.goto_current_track:
      {
        boolean enabled = false;
        int itemPosition = -1;
        if ((playlist != null) && (audioService != null))
        {
          boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
          itemPosition = playlist.getCurrentIndex();
          enabled = isCurrentTrack && (itemPosition != -1);
        }
        if (enabled)
        {
          Intent intent = new Intent(this, Podcast_1598721227_20baf49213_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", itemPosition);
          Podcast_1598721227_20baf49213_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      }
      // Prefers the service's now-playing text, ignoring the no_track placeholder, plus the
      // current URI. For example, "Ep 3" and uri u give listening_to("Ep 3") + " " + u. Otherwise
      // it describes the playlist's current item, and empty text falls back to the default title.
      case R.id.share:
        text = "";
        boolean playing = ((audioService != null) && audioService.hasActiveTrack());
        if (playing)
        {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) &&
              !trackTitle.equals(getString(R.string.no_track)))
          {
            String string = getString(R.string.listening_to, trackTitle);
            text = string;
          }
          AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null)
          {
            if (text.length() > 0)
            {
              text += DESCRIBE_TEXT_GLUE;
            }
            text += currentTrack.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          text = describeItem(playlist.getCurrentItem());
        }
        if (text.length() == 0)
        {
          text = getString(R.string.listening_to,
              ResourceLookup.getName(this, defaultTitleId));
        }
        
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        
        handled = true;
        break;
        
      case R.id.shuffle_mode_on:
        ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = ShuffleMode.SEQUENTIAL;
        break;
        
      // Opens the podcast preferences screen; onStart reads the play mode again on return.
      case R.id.preferences:
        {
          Intent intent = new Intent(this, PodcastPreferences.class);
          startActivity(intent);
          handled = true;
        }
        break;
    }
    if (!handled)
    {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
  
  /**
   * Negative rows are ignored. Otherwise the playlist is published to the manager and the episode
   * screen's intent, wrapped in ActivityLauncher, is passed to AdLoader.showInterstitial.
   */
  @Override
  public void onEpisodeClick(int itemPosition)
  {
    if (itemPosition < 0)
    {
      return;
    }
    Intent intent = new Intent(this, Podcast_1598721227_20baf49213_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", itemPosition);
    Podcast_1598721227_20baf49213_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  /**
   * Publishes a playlist built with no tracks added, with the same id and settings, then asks the
   * manager to expand the four track arrays and save the result. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent it = new Intent("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Podcast_1598721227_20baf49213_PlaylistManager.class);
    PlaylistBuilder builder = new PlaylistBuilder(this);
    builder.id = "Podcast_1598721227_20baf49213/podcast_playlist_0";
    builder.source = PlaylistSource.MANUAL;
    builder.shuffleMode = getPlayOrder();
    builder.repeatMode = RepeatMode.OFF;
    builder.itemClassName = "com.callara.Podcast_1598721227_20baf49213_Episode";
    Playlist expandedPlaylist, tmpPlaylist;
    expandedPlaylist = builder.build();
    tmpPlaylist = expandedPlaylist;
    Podcast_1598721227_20baf49213_PlaylistManager.setCurrentPlaylist(tmpPlaylist);
    it.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
          R.array.Podcast_1598721227_20baf49213_track_files);
    it.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Podcast_1598721227_20baf49213_track_titles);
    it.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Podcast_1598721227_20baf49213_track_descriptions);
    it.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Podcast_1598721227_20baf49213_track_types);
    it.putExtra("com.callara.PlaylistManager.extra.FILENAME",
          "Podcast_1598721227_20baf49213_playlist.json");
    // Saving after expansion is why the EXPANDED branch of PlaylistManagerReceiver does not save
    // again.
    it.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(it);
    
    showRefreshSpinner();
  }
  
  /**
   * The SAVE intent carries only the file name, so the playlist is published through
   * setCurrentPlaylist before the service starts.
   */
  private void savePlaylist()
  {
    Intent it = new Intent("com.callara.Podcast_1598721227_20baf49213.PlaylistManager.action.SAVE",
        null, this, Podcast_1598721227_20baf49213_PlaylistManager.class);
    it.putExtra("com.callara.PlaylistManager.extra.FILENAME",
          "Podcast_1598721227_20baf49213_playlist.json");
    
    Podcast_1598721227_20baf49213_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(it);
  }
  
  /**
   * Handles the transport buttons and the shuffle and repeat indicators. Play, Pause and Stop need
   * a bound service, and Previous and Next move the local cursor when the service plays another
   * list.
   */
  @Override
  public void onClick(View view)
  {
    String it;
    if (view != null)
    {
      int viewId = view.getId();
      
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          // Without a playlist, index 0 is sent. With one, its current index is sent, which may be
          // -1.
          intent.putExtra("com.callara.extra.TRACK_INDEX", (playlist != null) ?
              playlist.getCurrentIndex() : 0);
          intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
          startService(intent);
          
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev)
      {
        // When the service plays this playlist it moves tracks itself. Otherwise only the list's
        // cursor moves and the rows are redrawn.
        boolean playlistIsPlaying = isPlaylistPlaying();
        
        if (playlistIsPlaying)
        {
          it = audioService.getPrevAction();
          startService(new Intent(it, null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          
          RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
          if (recyclerAdapter != null)
          {
            recyclerAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          int textId = R.string.error_no_playlist;
          Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        boolean playlistIsPlaying = isPlaylistPlaying();
        
        if (playlistIsPlaying)
        {
          it = audioService.getNextAction();
          startService(new Intent(it, null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          
          RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
          if (recyclerAdapter != null)
          {
            recyclerAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          int textId = R.string.error_no_playlist;
          Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
        }
      }
        
      else if (viewId == R.id.indicator_shuffle)
      {
        // the toggled order is computed but not applied
        ShuffleMode playOrder = getPlayOrder();
        String message;
        if (playOrder == ShuffleMode.SEQUENTIAL)
        {
          playOrder = ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          playOrder = ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast for each. Without a
        // playlist it starts from OFF.
        RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
        
        switch (repeatMode)
        {
          case OFF:
            repeatMode = RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = RepeatMode.OFF;
            setRepeatMode(repeatMode, 
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE marks a device
   * without telephony.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager manager = (TelephonyManager)
          getSystemService(TELEPHONY_SERVICE);
    boolean isPhone = (manager == null) ||
          (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return isPhone;
  }
  
  /**
   * True only for the MEDIA_MOUNTED state, so read-only or removed storage counts as unavailable.
   */
  private static boolean isExternalStorageMounted()
  {
    boolean isMounted = Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState());
    return isMounted;
  }
  
  /**
   * Before API 23 the setting cannot be revoked at run time, so true is returned; from API 23
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * A grant for a ringtone code sets the sound for the stored row. Denials do nothing, and other
   * codes go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults)
  {

    switch (requestCode)
    {
      case PERMISSION_REQUEST_CODE_RINGTONE:
      {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_CODE_NOTIFICATION:
      {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_CODE_ALARM:
      {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // Pending state is cleared after every result, including codes handled by the superclass.
    pendingPermissionRequest = -1;
    pendingItemPosition = -1;
  }
  
  /**
   * Runs once when the class loads, so parentChecker exists before any instance calls
   * isParentReachable.
   */
  static
  {
    parentChecker = new AndromoActivity.NavigationHelper();
  }
}
