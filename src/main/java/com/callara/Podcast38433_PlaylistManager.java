/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so the static isLoadingOrExpanding-style queries can
 * read progress from any context without a service instance. LOAD reads a saved playlist and keeps
 * it in the static lastPlaylist. EXPAND builds a new playlist from that one's metadata plus tracks
 * from string-array resources, then replaces it, and SAVE writes lastPlaylist to a file. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the running loader or builder before
 * stopping the service.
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

public class Podcast38433_PlaylistManager extends IntentService
{
   /**
    * Key under which setStatus persists the status enum name; readStatus reads the same key.
    */
   private static final String STATUS_PREF_KEY =
         "STATUS";
   /**
    * ACTION_PREFIX is a compile-time constant, so this is safe during static initialisation.
    * Dropping the trailing dot gives "com.callara.Podcast38433.PlaylistManager".
    */
   private static final String SHARED_PREFS_NAME =
         getActionPrefix().substring( 0, getActionPrefix().lastIndexOf( '.' ) );

   /**
    * Action strings share this prefix, and SHARED_PREFS_NAME is derived from it, so changing it
    * also moves where the status is stored and earlier stored values stop being read.
    */
   public static final String ACTION_PREFIX =
         "com.callara.Podcast38433.PlaylistManager.";
   public static final String ACTION_LOAD =
         ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND =
         ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE =
         ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL =
         ACTION_PREFIX + "action.CANCEL";

   /**
    * Extras use their own prefix, unlike actions and broadcasts, so senders must use these
    * constants rather than names built from ACTION_PREFIX.
    */
   public static final String EXTRA_PREFIX =
         "com.callara.PlaylistManager.extra.";
   public static final String EXTRA_FILES_RES_ID =
         EXTRA_PREFIX + "FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =
         EXTRA_PREFIX + "TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
         EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
         EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   public static final String EXTRA_FILENAME =
         EXTRA_PREFIX + "FILENAME";
   public static final String EXTRA_PLAYLIST_ID =
         EXTRA_PREFIX + "PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
         EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS =
         EXTRA_PREFIX + "STATUS";
   public static final String EXTRA_MAX_AGE_MILLISECS =
         EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   /**
    * Broadcasts go only through LocalBroadcastManager, so receivers must register there, within
    * this process; each one carries CATEGORY_DEFAULT.
    */
   public static final String BROADCAST_PREFIX =
         ACTION_PREFIX + "broadcast.";
   public static final String BROADCAST_PLAYLIST_LOADED =
         BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
         BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED =
         BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED =
         BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR =
         BROADCAST_PREFIX + "ERROR";

   /**
    * Playlist from the most recent successful load or expand. It is static, so it outlives each
    * service instance and is shared with getLastPlaylist and setLastPlaylist callers. EXPAND and
    * SAVE both work on it, so either one run with nothing stored reports an error.
    */
   private static Playlist lastPlaylist;

   /**
    * In-memory copy of the persisted status; sendError and the not-loaded broadcast send its name,
    * and onDestroy checks it.
    */
   private volatile PlaylistStatus status;

   private LocalBroadcastManager broadcaster;
   /**
    * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
    * hence volatile. loader is reused for saving, so a cancel also reaches a save in progress.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Set by a CANCEL intent and never cleared in this class, so any load or expand this instance
    * handles afterwards ends as cancelled.
    */
   private volatile boolean      cancelled;


   public Podcast38433_PlaylistManager()
   {
      super( "Podcast38433_PlaylistManager" );

      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a saved
    * playlist of any age; without the extra, onHandleIntent would apply a one-day limit.
    */
   static Intent loadIntent( final Context context,
                             final String  filename )
   {
      Intent intent = new Intent( ACTION_LOAD, null, context, Podcast38433_PlaylistManager.class );

      intent.putExtra( EXTRA_FILENAME, filename );
      intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

      return intent;
   }


   /**
    * Returns the playlist only when it loads and is fresh enough; otherwise returns null and
    * leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING). If the loader ends cancelled
    * without failing, no status is set here, and the caller detects the cancellation through
    * loader.isCancelled().
    */
   private Playlist loadPlaylist( final String filename, final long maxAgeMsecs )
   {
      Playlist playlist = null;

      // Assigned to the field before loading so onStartCommand and onDestroy can cancel this load.
      loader = new Playlist.PlaylistLoader();

      if ( null != loader )
      {
         try
         {
            final long startMillis = System.currentTimeMillis();

            loader.load( this, filename );

            if ( !loader.isCancelled() && !loader.hasFailed() )
            {
               // Age of the saved data. For example, loader.timestamp 1,000,000 and start
               // 4,600,000 give 3,600,000 ms, within the default 86,400,000 ms limit, so the
               // result is FRESH. A timestamp later than the start gives a negative age, which
               // counts as STALE unless the limit is non-positive.
               final long loadTime = startMillis - loader.timestamp;

               // A non-positive maximum age accepts a playlist of any age.
               if ( maxAgeMsecs <= 0 ||
                    loadTime >= 0 && loadTime <= maxAgeMsecs )
               {
                  playlist = loader.getPlaylist( this );
                  setStatus( PlaylistStatus.FRESH );
                  // AudioService is told before onHandleIntent sends the LOADED broadcast.
                  AudioService.onPlaylistLoaded( playlist );
               }
               else
               {
                  setStatus( PlaylistStatus.STALE );
               }
            }
            else if ( loader.hasFailed() )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
            }
         }
         catch ( FileNotFoundException e )
         {
            setStatus( PlaylistStatus.NOT_FOUND );
         }
         catch ( IOException e )
         {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }

      return playlist;
   }

   /**
    * Reads the persisted status for any context, giving UNKNOWN when nothing has been stored. A
    * stored string that names no PlaylistStatus constant makes valueOf throw
    * IllegalArgumentException. Because the value persists, a status written before the process
    * ended, such as LOADING, is still returned later.
    */
   static PlaylistStatus readStatus( final ContextWrapper context )
   {
      PlaylistStatus status  = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFS_NAME, 0 );

      if ( null != prefs && prefs.contains( STATUS_PREF_KEY ) )
      {
         status = PlaylistStatus.valueOf( prefs.getString( STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name() ) );
      }

      return status;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   static void setLastPlaylist( final Playlist playlist )
   {
      lastPlaylist = playlist;
   }

   /**
    * Writes playlist to filename through a PlaylistLoader, and skips the write for a null playlist
    * or a null or empty filename. Success gives SAVED and a PLAYLIST_SAVED broadcast. Any failure
    * gives ERROR_SAVING and an error broadcast carrying the filename as given.
    */
   private void savePlaylist( final Playlist playlist, final String filename )
   {
      boolean error = null == playlist;

      if ( !error )
      {
         error = null == filename || "".equals( filename );
      }

      if ( !error )
      {
         // SAVING is set again here because the EXPAND path calls this method directly without
         // passing through ACTION_SAVE.
         setStatus( PlaylistStatus.SAVING );

         // Stored in loader so a cancel or onDestroy can reach the save while it runs.
         loader = new Playlist.PlaylistLoader( playlist );

         if ( null != loader )
         {
            try
            {
               loader.save( this, filename );

               setStatus( PlaylistStatus.SAVED );

               sendPlaylistSaved( filename );
            }
            catch ( IOException e )
            {
               e.printStackTrace();

               error = true;
            }
         }
      }

      if ( error )
      {
         setStatus( PlaylistStatus.ERROR_SAVING );
         sendError( filename, null );
      }
   }

   /**
    * Every status change goes through here so the field and the preferences stay in step.
    */
   private void setStatus( final PlaylistStatus status )
   {
      this.status = status;
      saveStatus( STATUS_PREF_KEY, status );
   }

   private void sendPlaylistSaved( final String filename )
   {
      Intent broadcast = new Intent();

      broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
      broadcast.addCategory( Intent.CATEGORY_DEFAULT );

      broadcast.putExtra( EXTRA_FILENAME, filename );

      broadcaster.sendBroadcast( broadcast );
   }

   private void saveStatus( final String key, final PlaylistStatus status )
   {
      SharedPreferences         prefs  = null;
      SharedPreferences.Editor  editor = null;

      prefs = getSharedPreferences( SHARED_PREFS_NAME, 0 );

      if ( null != prefs )
      {
         editor = prefs.edit();

         if ( null != editor )
         {
            editor.putString( key, status.name() );

            // commit() writes before returning, so the stored status is in place as soon as
            // setStatus returns on the worker thread.
            editor.commit();
         }
      }
   }

   /**
    * The error broadcast always carries the current status name, which tells receivers which step
    * failed; filename and playlist id are added only when non-null.
    */
   private void sendError( final String filename, final String id )
   {
      Intent broadcast = new Intent();

      broadcast.setAction( BROADCAST_ERROR );
      broadcast.addCategory( Intent.CATEGORY_DEFAULT );

      broadcast.putExtra( EXTRA_STATUS, status.name() );

      if ( null != filename )
      {
         broadcast.putExtra( EXTRA_FILENAME, filename );
      }

      if ( null != id )
      {
         broadcast.putExtra( EXTRA_PLAYLIST_ID, id );
      }

      broadcaster.sendBroadcast( broadcast );
   }

   static Playlist getLastPlaylist()
   {
      return lastPlaylist;
   }

   /**
    * These checks read the persisted status, not the field, so they work from any context even
    * when no service instance exists.
    */
   static boolean isLoadingOrExpanding( final ContextWrapper context )
   {
      final PlaylistStatus status     = readStatus( context );
      final boolean        loadingOrExpanding =
         status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

      return loadingOrExpanding;
   }

   static boolean isExpanding( final ContextWrapper context )
   {
      return readStatus( context ) == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding( final ContextWrapper context )
   {
      final PlaylistStatus status = readStatus( context );

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      broadcaster = LocalBroadcastManager.getInstance( this );
   }

   /**
    * Runs after stopSelf, including after a CANCEL. A load is cancelled by setting the loader
    * state directly, but not while status is SAVING, so a save in progress is left to finish; a
    * running or pending builder is always cancelled.
    */
   @Override
   public void onDestroy()
   {
      if ( status != PlaylistStatus.SAVING )
      {
         if ( null != loader &&
              ( loader.isLoading() || loader.isSaving() ) )
         {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if ( null != expander &&
           ( expander.isRunning() || expander.isPending() ) )
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one intent at a time in arrival order. Each branch sets its
    * in-progress status first so the static queries report it while the work runs.
    */
   @Override
   protected void onHandleIntent( final Intent intent )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();

         if ( ACTION_LOAD.equals( action ) )
         {
            setStatus( PlaylistStatus.LOADING );

            final String filename =
               intent.getStringExtra( EXTRA_FILENAME );

            // Default age limit when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms, one
            // day.
            final long maxAgeMsecs =
               intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                                    24L * 60L * 60L * 1000L );

            if ( null == filename || "".equals( filename ) )
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               sendError( filename, null );
            }
            else
            {
               // onStartCommand may set cancelled or the loader state during this call, so
               // cancellation is checked after it returns and wins over a loaded playlist.
               final Playlist playlist      = loadPlaylist( filename, maxAgeMsecs );
               final boolean loadCancelled = null != loader && loader.isCancelled();
               // expander may remain from an earlier cancelled EXPAND in this instance, which also
               // makes this load report CANCELLED_LOADING.
               final boolean expandCancelled = null != expander && expander.isCancelled();

               if ( cancelled || loadCancelled || expandCancelled )
               {
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  sendError( filename, null );
               }
               else if ( null != playlist )
               {
                  if ( null != playlist )
                  {
                     Intent broadcast = new Intent();

                     broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                     // Stored before broadcasting so receivers that call getLastPlaylist already
                     // get this playlist.
                     lastPlaylist = playlist;

                     broadcast.putExtra( EXTRA_FILENAME   , filename     );
                     broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                     broadcaster.sendBroadcast( broadcast );
                  }
               }
               else
               {
                  Intent broadcast = new Intent();

                  broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                  broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                  // Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
                  broadcast.putExtra( EXTRA_STATUS  , status.name() );
                  broadcast.putExtra( EXTRA_FILENAME, filename      );

                  broadcaster.sendBroadcast( broadcast );
               }
            }
         }
         else if ( ACTION_EXPAND.equals( action ) )
         {
            setStatus( PlaylistStatus.EXPANDING );

            // Expands the playlist from the last load; with none, the job ends as ERROR_EXPANDING
            // with a null id.
            final Playlist playlist = lastPlaylist;

            String id = null;

            if ( null != playlist )
            {
               id = playlist.id;

               // Four string-array resource ids supply the tracks as parallel arrays; each id
               // defaults to 0 when its extra is absent.
               final int fileNamesResId =
                  intent.getIntExtra( EXTRA_FILES_RES_ID,
                                      0 );

               final int titlesResId =
                  intent.getIntExtra( EXTRA_TITLES_RES_ID,
                                      0 );

               final int descriptionsResId =
                  intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,
                                      0 );

               final int trackTypesResId =
                  intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,
                                      0 );

               final String filename =
                  intent.getStringExtra( EXTRA_FILENAME );

               // Saves only if requested and the filename is not empty; a null filename passes
               // this test, and savePlaylist then ends with ERROR_SAVING.
               final boolean saveAfterExpanding =
                  !"".equals( filename ) &&
                  intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

               Playlist expandedPlaylist = null;

               // A cancel that arrived before this point stops the job before any resources are
               // read.
               if ( cancelled )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  sendError( null, playlist.id );
                  return;
               }
               else if ( null != playlist )
               {
                  Resources resources = getResources();

                  if ( null != resources )
                  {
                     // Assigned to the field first so a cancel can reach the builder while tracks
                     // are added. The new playlist keeps the loaded playlist's id, title,
                     // description, link, author and image URL.
                     expander = new Playlist.PlaylistBuilder( playlist.id, playlist.title );
                     if ( null != expander )
                     {
                        final String[] fileNames =
                           resources.getStringArray( fileNamesResId );
                        final String[] titles =
                           resources.getStringArray( titlesResId );
                        final String[] descriptions =
                           resources.getStringArray( descriptionsResId );
                        final String[] trackTypes =
                           resources.getStringArray( trackTypesResId );

                        expander.description = playlist.description;
                        expander.link = playlist.link;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = expander.addTracks( fileNames, titles, descriptions, trackTypes ).build();
                     }
                  }
               }

               // Builder cancellation wins over a built result, as in the load branch.
               if ( null != expander && expander.isCancelled() )
               {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  sendError( null, id );
               }
               else if ( null != expandedPlaylist )
               {
                  setStatus( PlaylistStatus.EXPANDED );

                  AudioService.onPlaylistExpanded( playlist );

                  if ( null != expandedPlaylist )
                  {
                     Intent broadcast = new Intent();

                     broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                     // Replaces the loaded playlist so a later SAVE writes the expanded one.
                     lastPlaylist = expandedPlaylist;

                     broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

                     broadcaster.sendBroadcast( broadcast );
                  }

                  // Saving runs after the EXPANDED broadcast and within the same intent, so status
                  // passes from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                  if ( saveAfterExpanding )
                  {
                     savePlaylist( expandedPlaylist, filename );
                  }
               }
               else
               {
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  sendError( null, id );
               }
            }
            else
            {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               sendError( null, id );
            }
         }
         else if ( ACTION_SAVE.equals( action ) )
         {
            // Saves whatever lastPlaylist holds at this moment; with none, savePlaylist reports
            // ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );

            savePlaylist( lastPlaylist,
                          intent.getStringExtra( EXTRA_FILENAME ) );
         }
         else if ( ACTION_CANCEL.equals( action ) )
         {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   /**
    * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
    * effect while an earlier intent is still being handled instead of waiting behind it. The
    * CANCEL intent is still passed to super and queued, and onHandleIntent ignores it.
    */
   @Override
   public int onStartCommand( final Intent intent,
                              final int flags,
                              final int startId )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();

         if ( ACTION_CANCEL.equals( action ) )
         {
            cancelled = true;

            if ( null != loader )
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if ( null != expander )
            {
               expander.cancel();
            }

            // With no start id, stopSelf stops the service even if other intents are queued;
            // onDestroy then repeats the cancellation for anything still running.
            stopSelf();
         }
      }

      return super.onStartCommand( intent, flags, startId );
   }
}
