/*
 * Runs playlist requests one at a time on the IntentService worker thread: load a playlist file,
 * expand the current playlist with tracks from string-array resources, or save it to a file. Each
 * outcome is sent as a local broadcast carrying the filename, playlist id or status name. Each
 * step also records its PlaylistStatus in private shared preferences, so other components can poll
 * it through the static getStatus, isLoading and similar helpers. A successful load or expand
 * stores its result in the static currentPlaylist, which expand and save read, so a load (or
 * setCurrentPlaylist) has to come before either. A cancel intent is caught in onStartCommand on
 * the main thread, which sets volatile flags and cancels the loader or builder that the worker
 * thread checks.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread.
 */
public class Podcast38387_PlaylistManager extends IntentService {
  /*
   ********************************************************************************
   **** Private Variables
   ********************************************************************************
   */
  private static final String ACTION_PREFIX =
    "com.callara.Podcast38387.PlaylistManager.action.";

  /**
   * Actions of the result broadcasts; they go through LocalBroadcastManager, so only receivers
   * registered in this app's process get them.
   */
  private static final String BROADCAST_PREFIX =
    "com.callara.Podcast38387.PlaylistManager.broadcast.";

  /**
   * Name of the private SharedPreferences file that holds the last status under PREFS_STATUS;
   * getPrefix exposes it with a trailing dot.
   */
  private static final String PREFS_NAME =
    "com.callara.Podcast38387.PlaylistManager";

  private static final String PREFS_STATUS =
    "STATUS";

  private static final String ACTION_CANCEL =
    ACTION_PREFIX + "CANCEL";

  private static final String ACTION_EXPAND =
    ACTION_PREFIX + "EXPAND";

  private static final String ACTION_LOAD =
    ACTION_PREFIX + "LOAD";

  private static final String ACTION_SAVE =
    ACTION_PREFIX + "SAVE";

  private static final String EXTRA_FILENAME =
    "com.callara.PlaylistManager.extra.FILENAME";

  /**
   * When a load intent lacks this extra, onHandleIntent uses 1000 * 60 * 60 * 24 = 86,400,000 ms
   * (one day); createLoadIntent sets 0, which turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_FILES_RES_ID =
    "com.callara.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID =
    "com.callara.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_PLAYLIST_ID =
    "com.callara.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS =
    "com.callara.PlaylistManager.extra.STATUS";

  private static final String BROADCAST_ERROR =
    BROADCAST_PREFIX + "ERROR";

  private static final String BROADCAST_PLAYLIST_LOADED =
    BROADCAST_PREFIX + "PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED =
    BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_SAVED =
    BROADCAST_PREFIX + "PLAYLIST_SAVED";

  /**
   * Static, so it outlives each service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
   * expansion.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  /**
   * Written in onStartCommand on the main thread and read on the worker thread, hence volatile;
   * nothing resets it, so once set, every later load or expand handled by this instance is
   * reported as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so it
   * must be set before those calls.
   */
  private volatile PlaylistStatus status =
    PlaylistStatus.UNKNOWN;

  /**
   * Builder of the latest expansion, kept so a cancel or onDestroy can stop it; it stays non-null
   * after the expansion ends.
   */
  private volatile Playlist.PlaylistBuilder builder;

  /**
   * Loader of the latest load or save; loadPlaylist and savePlaylist each replace it, so a cancel
   * only reaches the most recent one.
   */
  private volatile Playlist.PlaylistLoader store;

  /*
   ********************************************************************************
   **** Constructors
   ********************************************************************************
   */
  public Podcast38387_PlaylistManager(){
    // The name passed to the superclass names the worker thread.
    super("Podcast38387_PlaylistManager");
  }

  /*
   ********************************************************************************
   **** Lifecycle Methods
   ********************************************************************************
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path uses broadcastManager, and onCreate always runs before the first intent
    // is handled, so it is never null there.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left to finish.
    if(status != PlaylistStatus.SAVING) {
      // The loader is cancelled by setting its state field directly; its own load or save call is
      // expected to notice this.
      if(store != null) {
        if ((store.isLoading())             ||
            (store.isSaving()))
        {
          store.state =
            Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if(builder != null) {
      if ((builder.isPending()) ||
          (builder.isRunning()))
      {
        builder.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread; a null intent or an unknown action does nothing, and a cancel only
   * reaches here after onStartCommand has already acted on it.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      String action = intent.getAction();
      if(ACTION_LOAD.equals(action)) {
        // Record starting state.
        setStatus(PlaylistStatus.LOADING);

        // Retrieve the path to the playlist file to load.
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Determine how long to serve up a cached file.
        long maxAgetMillisecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24
        );

        // Load the playlist.
        Playlist playlist = null;
        // A null or empty filename fails at once with ERROR_LOADING, and the error broadcast
        // carries the filename only when it is non-null.
        if((filename != null) && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgetMillisecs);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Broadcast result.
        if(!(cancelled ||
          ((store != null) && store.isCancelled() ) ||
          ((builder != null) && builder.isCancelled())
        )) {
          // A null playlist here means loadPlaylist gave up, and the not-loaded broadcast carries
          // the status (for example STALE or NOT_FOUND) so receivers can tell why.
          if(playlist != null) {
            if(playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast is sent, so a receiver calling
              // getCurrentPlaylist gets the new playlist.
              currentPlaylist  = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // Any of the three cancel signals overrides the load result, even when a playlist was
          // loaded, and currentPlaylist is left as it was.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } // if(ACTION_LOAD.equals(action))
      else if(ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Stays empty unless a current playlist exists; after that it is the id sent in the error
        // broadcasts once expansion ends.
        String uuid = "";

        String filename = null;

        boolean save = false;

        // A snapshot of the static field, so the whole expansion works on one playlist even if
        // another thread swaps currentPlaylist meanwhile.
        Playlist existingPlaylist = currentPlaylist;

        Playlist expandedPlaylist = null;

        if(existingPlaylist != null) {
          uuid = existingPlaylist.id;

          // Build a playlist from passed-in, localization resource arrays.
          int playlistFilesResId = intent.getIntExtra(
            EXTRA_FILES_RES_ID, 0
          );

          // A missing resource-id extra arrives as 0, and Resources.getStringArray throws
          // Resources.NotFoundException for an id it cannot resolve.
          int playlistTitlesResId = intent.getIntExtra(
            EXTRA_TITLES_RES_ID, 0
          );

          int playlistDescriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0
          );

          int playlistTrackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0
          );

          filename = intent.getStringExtra(
            EXTRA_FILENAME
          );

          // A null filename passes the empty-string test, so save can still be true; savePlaylist
          // then rejects it with ERROR_SAVING.
          save = (
            (!"".equals(filename) &&
            // Convention requires a playlist filename.
            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
          );

          // Skip the expansion if we were asked to cancel.
          if(cancelled) {
            // The flag is checked once, before the builder exists; cancellation during the build
            // is caught later through builder.isCancelled().
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylist.id);
            return;
          }
          // Okay, we can proceed with the work at hand after all!
          else {
            if (existingPlaylist != null) {
              // Get application Resources through which to pull the requested
              // string arrays.
              Resources res = getResources();
              if(res != null) {
                // Use builder to create the playlist.
                builder = new Playlist.PlaylistBuilder(
                  existingPlaylist.id,
                  existingPlaylist.title
                );
                if(builder != null) {
                  String[] filesVector =
                    res.getStringArray(playlistFilesResId);

                  String[] titlesVector =
                    res.getStringArray(playlistTitlesResId);

                  String[] descriptionsVector =
                    res.getStringArray(playlistDescriptionsResId);

                  String[] types =
                    res.getStringArray(playlistTrackTypesResId);

                  // Build a playlist using the chosen parameters.
                  builder.source = existingPlaylist.source;
                  builder.description = existingPlaylist.description;
                  builder.language = existingPlaylist.language;
                  // The expanded playlist keeps the existing id and title (given to the builder's
                  // constructor) plus source, description and language; only the tracks come from
                  // the resource arrays.
                  expandedPlaylist =
                    builder.addTracks(
                      filesVector,
                      titlesVector,
                      descriptionsVector,
                      types
                    ).build();
                }
              }
            } // if(existingPlaylist != null)
          } // if(cancelled) {} else (to perform expansion) {}
        } // if(existingPlaylist != null)
        else {
          // With no current playlist there is nothing to expand, so the error broadcast has
          // neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // Unless the builder was cancelled, report the outcome.
        if(!(((builder != null) && builder.isCancelled()))) {
          // Broadcast the outcome of the expansion proceedings, based on whether
          // a non-null playlist was returned.
          if(expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is handed existingPlaylist, the playlist before expansion, and this
            // call comes before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(existingPlaylist);

            if(expandedPlaylist != null) {
              // Broadcast intent.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Saving comes after the expanded broadcast, so receivers see PLAYLIST_EXPANDED first
            // and then PLAYLIST_SAVED or ERROR, while the status goes EXPANDED, SAVING, then SAVED
            // or ERROR_SAVING.
            if(save) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // Reached when the Resources object was null or the builder returned no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, uuid);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, uuid);
        }
      } // if(ACTION_EXPAND.equals(action))
      else if(ACTION_SAVE.equals(action)) {
        // The save writes whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
        // again itself.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(
          currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME)
        );
      } // if(ACTION_SAVE.equals(action))
      else if(ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      } // if(ACTION_CANCEL.equals(action))
    } // if(intent != null)
  }

  /**
   * Runs on the main thread for each startService call before the intent is queued, so a cancel
   * takes effect while an earlier intent is still being handled.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null) {
      if(ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;

        if(store != null) {
          store.state =
            Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(builder != null) {
          builder.cancel();
        }

        // Stopping the service triggers onDestroy, which checks the loader and builder again; the
        // cancel intent is still passed on to the superclass.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Builds an explicit load intent for startService; max age 0 disables the age check, so a stored
   * file of any age is used.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38387_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return(intent);
  }

  /**
   * Returns the playlist that's stored at the given path.
   *
   * @param filenameSetting Path of the playlist file that should be loaded.
   * @param maxAgeMillisecs Maximum age of the file in milliseconds, 0 or less for no age constraint.
   * @return Playlist The loaded playlist; or null, if none could be loaded.
   */
  private Playlist loadPlaylist(String filenameSetting, long maxAgeMillisecs) {
    // Returns null on any failure and leaves the reason in status; a cancelled loader leaves
    // status at LOADING.
    Playlist playlist = null;

    // A new loader for each call, stored in the field so a cancel arriving during load() can mark
    // it.
    store = new Playlist.PlaylistLoader();
    if(store != null) {
      try {
        // Current time, to judge the age of the stored file.
        long now = System.currentTimeMillis();

        // Tell the loader where to look for stored settings.
        store.load(this, filenameSetting);

        // Quit working if it looks like we've been halted.
        if((store.isCancelled()) || (store.hasFailed())) {
          if(store.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        // Age of the stored file.
        long ageMillisecs = now - store.timestamp;

        // Reject the file if it is older than the allowed age.
        boolean serveCache =
          (
            (maxAgeMillisecs > 0)  &&
            ((ageMillisecs < 0) || ( ageMillisecs > maxAgeMillisecs ))
          );
        // Example: with the default max age of 86,400,000 ms and a file stored 90,000,000 ms ago,
        // the age exceeds the limit, so status becomes STALE and null is returned; a timestamp in
        // the future (negative age) is treated as stale too, and a max age of 0 or less never is.
        if(serveCache) {
          setStatus(PlaylistStatus.STALE);
        }
        else {
          // Fetch the playlist itself.
          playlist = store.getPlaylist
          (
            this
          );

          // FRESH is set and AudioService is told even if getPlaylist returned null.
          setStatus(PlaylistStatus.FRESH);

          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch(FileNotFoundException fnfe) {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first; a
        // missing file gives NOT_FOUND with no stack trace.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioe) {
        ioe.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return(playlist);
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps the
   * playlist in a new loader, writes it, and broadcasts either saved or error.
   */
  private void savePlaylist(Playlist playlist, String filenameSetting) {
    if
      (
        (playlist == null)                    ||
        (filenameSetting == null)             ||
        ("".equals(filenameSetting))
      )
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filenameSetting, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Stored in the field so onStartCommand can mark this loader cancelled while it writes.
    store =
      new Playlist.PlaylistLoader
      (
    playlist
    );
    if(store != null) {
      try {
        // Write the playlist, recording success.
        store.save(this, filenameSetting);
        // SAVED is set only when save returns without throwing.
        setStatus(PlaylistStatus.SAVED);

        // Broadcast intent.
        broadcastPlaylistSaved(filenameSetting);
      } catch (IOException ioe) {
        ioe.printStackTrace();

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameSetting, null);
      }
    }
  }

  /**
   * Sets the status and records it in the preferences.
   */
  private void setStatus(PlaylistStatus statusSetting) {
    // Each change is written through to preferences at once, so getStatus in other components sees
    // progress while the work runs.
    status = statusSetting;
    saveStatus(PREFS_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if(editor != null) {
        editor.putString(key, value.name());

        // Commit the edits!
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been recorded; a stored string that names no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Mode 0 is the value of Context.MODE_PRIVATE, so this opens the same file that saveStatus
    // writes.
    SharedPreferences settings =
      wrapper.
        getSharedPreferences
        (
          PREFS_NAME,
          0
        );

    if((settings != null) &&
      (settings.contains(PREFS_STATUS))) {
      result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    // EXPANDING counts as loading here, so callers waiting for a load also wait out an expansion.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return(getStatus(wrapper)  == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    // EXPANDING also counts as saving, because an expansion may end with a save.
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Lets a caller supply the playlist that a later expand or save intent will use, without loading
   * it first.
   */
  static void setCurrentPlaylist(Playlist value) {
    currentPlaylist = value;
  }

  /**
   * Returns "com.callara.Podcast38387.PlaylistManager." for callers that build keys in the same
   * namespace.
   */
  public static String getPrefix() {
    return PREFS_NAME + ".";
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Every caller sets status just before calling, so the broadcast carries the failure's status;
   * filename and playlist id are added only when non-null, so receivers must allow for either
   * being missing.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
