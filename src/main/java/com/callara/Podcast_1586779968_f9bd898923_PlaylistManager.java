/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static status queries can read progress from any
 * Context without a service instance. Loading hands a fresh playlist to AudioService and makes it
 * the static current playlist. Expanding builds a new playlist from the current one plus
 * string-array resources, makes that current and can save it; saving writes the current playlist.
 * A cancel intent is intercepted in onStartCommand on the main thread and flags whatever loader or
 * expander is in use.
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
 * Callers get no direct result from a request; they learn the outcome only from the broadcasts and
 * the stored status.
 */
public class Podcast_1586779968_f9bd898923_PlaylistManager extends IntentService
{
    /**
     * getActionPrefix derives the shared prefix from this string, so it must keep its ".action"
     * segment.
     */
    protected static final String ACTION_LOAD =
      "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.action.LOAD";

    protected static final String EXTRA_FILENAME =
      "com.callara.PlaylistManager.extra.FILENAME";

    protected static final String ACTION_EXPAND =
      "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.action.EXPAND";

    protected static final String EXTRA_FILES_RES_ID =
      "com.callara.PlaylistManager.extra.FILES_RES_ID";

    protected static final String EXTRA_TITLES_RES_ID =
      "com.callara.PlaylistManager.extra.TITLES_RES_ID";

    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    protected static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only by the expand action, together with EXTRA_FILENAME naming the file to write.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    protected static final String ACTION_CANCEL =
      "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.action.CANCEL";

    protected static final String ACTION_SAVE =
      "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.action.SAVE";

    /**
     * A load with zero or a negative value accepts a playlist of any age; if the extra is absent
     * the load uses 86400000 ms, which is 24 hours.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS =
      "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries a PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell
     * STALE from NOT_FOUND or a cancel.
     */
    protected static final String EXTRA_STATUS =
      "com.callara.PlaylistManager.extra.STATUS";

    protected static final String EXTRA_PLAYLIST_ID =
      "com.callara.PlaylistManager.extra.PLAYLIST_ID";

    protected static final String BROADCAST_ERROR =
      "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast" +
      ".ERROR";

    protected static final String BROADCAST_PLAYLIST_SAVED =
      "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_SAVED";

    protected static final String BROADCAST_PLAYLIST_LOADED =
      "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_LOADED";

    protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    protected static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Prefs file under which setStatus stores the status name and loadStatus reads it back.
     */
    protected static final String SHARED_PREFS_FILENAME =
      "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager";

    protected static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance; load and expand broadcasts replace it, and
     * expand and save read it as their source.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and save, so a cancel or onDestroy reaches the loader currently in
     * use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Mirror of the last status written by setStatus; onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Cuts ACTION_LOAD before ".action" and appends a dot, giving
     * "com.callara.Podcast_1586779968_f9bd898923.PlaylistManager." as the common prefix of the
     * action names.
     */
    public static String getActionPrefix()
    {
        String actionPrefix = Podcast_1586779968_f9bd898923_PlaylistManager.ACTION_LOAD.substring( 0, Podcast_1586779968_f9bd898923_PlaylistManager.ACTION_LOAD.lastIndexOf( ".action" ) );

        actionPrefix += '.';

        return actionPrefix;
    } // getActionPrefix()


    /**
     * Builds an explicit load intent for this service; the max age of 0 makes loadPlaylist accept
     * the stored playlist however old its timestamp.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = null;

        intent = new Intent( Podcast_1586779968_f9bd898923_PlaylistManager.ACTION_LOAD, null, context, Podcast_1586779968_f9bd898923_PlaylistManager.class );

        intent.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_FILENAME, filename );
        intent.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    } // createLoadIntent()


    /**
     * Lets other components set the source for a later expand or save without loading a file.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    } // setCurrentPlaylist()

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    } // getCurrentPlaylist()


    public Podcast_1586779968_f9bd898923_PlaylistManager()
    {
        super( "Podcast_1586779968_f9bd898923_PlaylistManager" );
    }


    /**
     * Returns UNKNOWN when nothing is stored; a stored string goes back through
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not a
     * constant.
     */
    static PlaylistStatus loadStatus( ContextWrapper wrapper )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
          wrapper.getSharedPreferences( Podcast_1586779968_f9bd898923_PlaylistManager.SHARED_PREFS_FILENAME, MODE_PRIVATE );
        if( sharedPrefs != null )
        {
            if( sharedPrefs.contains( Podcast_1586779968_f9bd898923_PlaylistManager.SHARED_PREFS_KEY_STATUS ) )
            {
                status = PlaylistStatus.valueOf( sharedPrefs.getString(
                  Podcast_1586779968_f9bd898923_PlaylistManager.SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
            } // if key status
        } // if shared prefs not null

        return status;
    } // loadStatus()


    /**
     * These status queries read only the stored value, so they report the last state written even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding( ContextWrapper wrapper )
    {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus status = Podcast_1586779968_f9bd898923_PlaylistManager.loadStatus( wrapper );

        if( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
        {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }


    static boolean isSavingOrExpanding( ContextWrapper wrapper )
    {
        boolean isSavingOrExpanding = false;

        PlaylistStatus status = Podcast_1586779968_f9bd898923_PlaylistManager.loadStatus( wrapper );

        if( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
        {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }


    static boolean isExpanding( ContextWrapper wrapper )
    {
        boolean isExpanding = false;

        PlaylistStatus status = Podcast_1586779968_f9bd898923_PlaylistManager.loadStatus( wrapper );

        if( status == PlaylistStatus.EXPANDING )
        {
            isExpanding = true;
        }

        return isExpanding;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts from every action go through this LocalBroadcastManager, so they reach only
        // receivers registered in this app's process.
        this.broadcaster = LocalBroadcastManager.getInstance( this );

    } // onCreate()


    /**
     * Runs on the worker thread, one queued intent at a time; any other action, including a queued
     * cancel, does nothing here.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();

            //
            // LOAD
            //
            if( Podcast_1586779968_f9bd898923_PlaylistManager.ACTION_LOAD.equals( action ) )
            {
                // Stored before any work, so isLoadingOrExpanding already reports LOADING while
                // the file is read.
                this.setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_FILENAME );
                final long maxAgeInMillisecs = intent
                  .getLongExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                 86400000L );

                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if( filename != null && !"".equals( filename ) )
                {
                    playlist = this.loadPlaylist( filename, maxAgeInMillisecs );

                    // Cancellation is checked three ways: the service flag, the loader's own state
                    // set by onStartCommand or onDestroy, and an expander left from an earlier
                    // expand request.
                    if( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        this.broadcastError( filename, null );

                        return;
                    } // if cancelled

                } // if filename not null
                else // if no filename provided
                {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                    this.broadcastError( filename, null );

                    return;
                } // if filename blank

                // playlist is null after STALE, NOT_FOUND or ERROR_LOADING; the not-loaded
                // broadcast carries that status.
                if( playlist != null ) // playlist loaded from file
                {
                    this.broadcastPlaylistLoaded( playlist, filename );
                }
                else // if playlist not loaded
                {
                    this.broadcastPlaylistNotLoaded( filename );
                }

            } // if action is load
            else if( Podcast_1586779968_f9bd898923_PlaylistManager.ACTION_EXPAND.equals( action ) )
            {
                this.setStatus( PlaylistStatus.EXPANDING );

                // Expansion builds on whatever playlist was last loaded, expanded or set through
                // setCurrentPlaylist; with none it ends in ERROR_EXPANDING.
                final Playlist sourcePlaylist = Podcast_1586779968_f9bd898923_PlaylistManager.currentPlaylist;

                if( sourcePlaylist == null )
                {
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError( null, null );

                    return;
                } // if no source playlist

                // Kept in a local so the later error broadcasts can name the source playlist.
                final String sourceIdentifier = sourcePlaylist.id;

                // Each id must name a string-array resource; the four arrays go to addTracks in
                // this order.
                final int filesResId = intent
                  .getIntExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_FILES_RES_ID, 0 );

                final int titlesResId = intent
                  .getIntExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );

                final int descriptionsResId = intent
                  .getIntExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );

                final int trackTypesResId = intent
                  .getIntExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );

                final String filename =
                  intent.getStringExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_FILENAME );

                // Needs the flag and a filename other than empty; a null filename passes this
                // test, but savePlaylist then reports ERROR_SAVING.
                final boolean shouldSaveAfterExpanding = !"".equals( filename ) && intent
                  .getBooleanExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );

                Playlist destPlaylist = null;

                if( cancelled )
                {
                    this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    this.broadcastError( null, sourcePlaylist.id );

                    return;
                } // if cancelled
                else // if not cancelled
                {
                    Resources res = null;

                    if( sourcePlaylist != null && ( ( res = this.getResources() ) != null ) )
                    {
                        // Stored in the field before the arrays are read, so a cancel arriving
                        // during the build reaches this builder.
                        this.playlistExpander = new Playlist.PlaylistBuilder( sourcePlaylist.id, sourcePlaylist.title );

                        if( this.playlistExpander != null )
                        {
                            final String[] files = res.getStringArray( filesResId );
                            final String[] titles = res.getStringArray( titlesResId );
                            final String[] descriptions = res.getStringArray( descriptionsResId );
                            final String[] trackTypes = res.getStringArray( trackTypesResId );

                            final Playlist.PlaylistBuilder expander = this.playlistExpander;

                            // Copied from the source so the expanded playlist keeps its
                            // description, image, author and link.
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.author = sourcePlaylist.author;
                            expander.link = sourcePlaylist.link;

                            destPlaylist =
                              expander
                                .addTracks( files, titles, descriptions, trackTypes )
                                .build();
                        } // if playlist expander created
                    } // if source playlist & resources ref available
                } // if not cancelled

                // Checked again after the build because cancel() can be called from the main
                // thread while addTracks runs.
                if( ( this.playlistExpander != null && this.playlistExpander.isCancelled() ) )
                {
                    this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    this.broadcastError( null, sourceIdentifier );

                    return;
                } // if cancelled
                else if( destPlaylist != null )
                {
                    // EXPANDED is set before the broadcast and before any save, which then moves
                    // the status on to SAVED or ERROR_SAVING.
                    this.setStatus( PlaylistStatus.EXPANDED );

                    // AudioService is given the source playlist, while broadcastPlaylistExpanded
                    // makes the built playlist current.
                    AudioService.onPlaylistExpanded( sourcePlaylist );

                    this.broadcastPlaylistExpanded( destPlaylist );

                    if( shouldSaveAfterExpanding )
                    {
                        this.savePlaylist( destPlaylist, filename );
                    }
                } // if expanded
                else
                {
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError( null, sourceIdentifier );
                } // if expansion failed
            } // if action is expand
            else if( Podcast_1586779968_f9bd898923_PlaylistManager.ACTION_SAVE.equals( action ) )
            {
                // Saves the current static playlist; a null playlist or a null or empty filename
                // leads to ERROR_SAVING.
                this.setStatus( PlaylistStatus.SAVING );

                final Playlist sourcePlaylist = Podcast_1586779968_f9bd898923_PlaylistManager.currentPlaylist;

                this.savePlaylist( sourcePlaylist,
                                   intent.getStringExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_FILENAME ) );

            } // if action is save
        } // if intent not null
    } // onHandleIntent()


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy; the cancel intent still goes to super and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( intent != null && Podcast_1586779968_f9bd898923_PlaylistManager.ACTION_CANCEL.equals( intent.getAction() ) )
        {
            this.cancelled = true;

            if( this.playlistLoader != null )
            {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if( this.playlistExpander != null )
            {
                this.playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels a loader or expander
            // still running.
            this.stopSelf();
        } // if action is cancel

        return super.onStartCommand( intent, flags, startId );
    } // onStartCommand()


    @Override
    public void onDestroy()
    {
        // A loader that is loading, or saving while status is not SAVING, is marked cancelled; a
        // save under SAVING status is left to finish.
        if( this.status != PlaylistStatus.SAVING && this.playlistLoader != null && ( this.playlistLoader.isLoading() || this.playlistLoader.isSaving() ) )
        {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( this.playlistExpander != null && ( this.playlistExpander.isRunning() || this.playlistExpander.isPending() ) )
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    } // onDestroy()


    // called from: onHandleIntent()
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
    {
        // Each load replaces the field's loader so cancel and onDestroy act on this one.
        this.playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if( this.playlistLoader != null )
        {
            try
            {
                // Read before load, so the time spent reading the file is not counted in the age.
                long now = System.currentTimeMillis();

                this.playlistLoader.load( this, filename );

                if( !this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed() )
                {
                    // With maxAge 86400000 and a timestamp 3600000 ms before now, expired is
                    // 3600000 and the playlist is FRESH; a timestamp after now gives a negative
                    // expired and counts as STALE.
                    long expired = now - this.playlistLoader.timestamp;
                    if( maxAgeMillisecs <= 0 || (
                      expired >= 0 && expired <= maxAgeMillisecs ) )
                    {
                        playlist = this.playlistLoader.getPlaylist( this );
                        this.setStatus( PlaylistStatus.FRESH );
                        // Only a FRESH playlist is handed to AudioService and returned; the caller
                        // then makes it current.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                    else // if playlist too old
                    {
                        // expired < 0 or expired > maxAgeMillisecs
                        this.setStatus( PlaylistStatus.STALE );
                    } // if playlist too old
                } // if
                else if( this.playlistLoader.hasFailed() )
                {
                    // A loader cancelled without failing sets no status here, leaving LOADING for
                    // onHandleIntent to replace with CANCELLED_LOADING.
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch( FileNotFoundException e )
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND instead of ERROR_LOADING.
                this.setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        } // if loader created

        return playlist;
    } // loadPlaylist()


    // called from: onHandleIntent()
    private void savePlaylist( Playlist sourcePlaylist, String filename )
    {
        // Every path that does not reach the early return falls through to ERROR_SAVING and an
        // error broadcast naming the file.
        if( sourcePlaylist != null && filename != null && !"".equals( filename ) )
        {
            this.setStatus( PlaylistStatus.SAVING );

            // Wraps the playlist to write and replaces the field, so a cancel during the save
            // targets this loader.
            this.playlistLoader = new Playlist.PlaylistLoader( sourcePlaylist );

            if( this.playlistLoader != null )
            {
                try
                {
                    this.playlistLoader.save( this, filename );
                    this.setStatus( PlaylistStatus.SAVED );

                    this.broadcastPlaylistSaved( filename );

                    return;
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            } // if loader created
        } // if source playlist & filename not null

        this.setStatus( PlaylistStatus.ERROR_SAVING );
        this.broadcastError( filename, null );
    } // savePlaylist()


    /**
     * Every status change goes through here, keeping the field for this instance and the prefs
     * copy for the static queries in step.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        this.status = newStatus;

        this.putStatus( Podcast_1586779968_f9bd898923_PlaylistManager.SHARED_PREFS_KEY_STATUS, newStatus );
    } // setStatus()

    private void putStatus( String key, PlaylistStatus value )
    {
        SharedPreferences sharedPreferences =
          this.getSharedPreferences( Podcast_1586779968_f9bd898923_PlaylistManager.SHARED_PREFS_FILENAME, MODE_PRIVATE );

        if( sharedPreferences != null )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if( editor != null )
            {
                editor.putString( key, value.name() );
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the following broadcast is sent.
                editor.commit();
            } // if editor not null
        } // if shared prefs not null
    } // putStatus()


    /**
     * The status name is always attached so receivers read the cause from EXTRA_STATUS; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent error = new Intent();
        error.setAction( Podcast_1586779968_f9bd898923_PlaylistManager.BROADCAST_ERROR );
        error.addCategory( Intent.CATEGORY_DEFAULT );
        error.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_STATUS, this.status.name() );
        if( filename != null ) error.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_FILENAME, filename );
        if( playlistId != null ) error.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );

        this.broadcaster.sendBroadcast( error );
    } // broadcastError()


    private void broadcastPlaylistSaved( String filename )
    {
        Intent success = new Intent();

        success.setAction( Podcast_1586779968_f9bd898923_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
        success.addCategory( Intent.CATEGORY_DEFAULT );
        success.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_FILENAME, filename );

        this.broadcaster.sendBroadcast( success );
    } // broadcastPlaylistSaved()


    private void broadcastPlaylistLoaded( Playlist playlist, String filename )
    {
        if( playlist != null )
        {
            Intent success = new Intent();
            success.setAction( Podcast_1586779968_f9bd898923_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
            success.addCategory( Intent.CATEGORY_DEFAULT );

            // Replaced before sending so a receiver calling getCurrentPlaylist sees the loaded
            // playlist; a null playlist sends nothing.
            Podcast_1586779968_f9bd898923_PlaylistManager.currentPlaylist = playlist;

            success.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_FILENAME, filename );
            success.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id );

            this.broadcaster.sendBroadcast( success );
        } // if loaded playlist
    } // broadcastPlaylistLoaded()


    private void broadcastPlaylistNotLoaded( String filename )
    {
        Intent success = new Intent();

        success.setAction( Podcast_1586779968_f9bd898923_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
        success.addCategory( Intent.CATEGORY_DEFAULT );
        success.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_STATUS, this.status.name() );
        success.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_FILENAME, filename );

        this.broadcaster.sendBroadcast( success );
    } // broadcastPlaylistNotLoaded()


    private void broadcastPlaylistExpanded( Playlist playlist )
    {
        if( playlist != null )
        {
            Intent success = new Intent();
            success.setAction( Podcast_1586779968_f9bd898923_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
            success.addCategory( Intent.CATEGORY_DEFAULT );

            // Replaced before sending so receivers of the expanded broadcast read the built
            // playlist; a null playlist sends nothing.
            Podcast_1586779968_f9bd898923_PlaylistManager.currentPlaylist = playlist;

            success.putExtra( Podcast_1586779968_f9bd898923_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id );

            this.broadcaster.sendBroadcast( success );
        } // if expanded playlist
    } // broadcastPlaylistExpanded()


} // class
