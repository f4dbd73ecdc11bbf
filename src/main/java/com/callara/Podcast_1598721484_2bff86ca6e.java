/*
 * Lists one podcast's episodes in a RecyclerView and ties the list to two bound services:
 * AudioService for playback and AudioCacheService for saved positions and cached files. onCreate
 * asks the playlist manager service to load the saved playlist file. The manager answers by local
 * broadcast, which the Receiver registered between onStart and onStop handles. A loaded playlist
 * goes to setPlaylist, and a failed load triggers expandPlaylist to rebuild it from the track
 * resource arrays. Because the player connection and the playlist can arrive in either order, both
 * paths call syncServicePlaylist. Row taps, context menu entries, control buttons and options menu
 * items become intents sent to AudioService.
 */
package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Episode list of podcast _1598721484_2bff86ca6e (this file was missing from the first commit and is
 * written from what Podcast_1598721484_2bff86ca6e_Episode calls; the podcast has no track-info helpers). The playlist comes from the
 * podcast's feed through Podcast_1598721484_2bff86ca6e_PlaylistManager: a file saved within the last day is shown,
 * otherwise the feed is read again. A tap opens the episode screen; the controls and the menu drive
 * AudioService.
 */
public class Podcast_1598721484_2bff86ca6e extends AndromoActivity
      implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * The load in onCreate, the expand in expandPlaylist and the reload intent in
    * createAutoplayIntent all name this file, so they read and write the same saved playlist.
    */
   private static final String PLAYLIST_FILE = "Podcast_1598721484_2bff86ca6e_playlist.json";
   /**
    * Every action sent to the playlist manager and every manager broadcast in the receiver's
    * filter is this prefix plus a suffix such as "action.LOAD" or "broadcast.ERROR". Requests and
    * replies match only because both sides use the same prefix.
    */
   private static final String MANAGER = Podcast_1598721484_2bff86ca6e_PlaylistManager.getActionPrefix();

   /**
    * onContextItemSelected dispatches on the group id, while the item id carries the row position,
    * so each kind of entry needs its own group value.
    */
   private static final int CONTEXT_GROUP_SHARE = 4;
   private static final int CONTEXT_GROUP_PLAY = 15;
   private static final int CONTEXT_GROUP_PAUSE = 16;
   private static final int CONTEXT_GROUP_STOP = 17;

   /**
    * Static and shared by every instance of the screen; only isParentReachable uses it.
    */
   private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

   /**
    * Null whenever the player is not connected, so each use either checks for null first or goes
    * through isCurrentPlaylistPlaying.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   // bind requests to undo in onStop
   private boolean audioBound;
   private boolean cacheBound;
   private LocalBroadcastManager localBroadcastManager;
   private BroadcastReceiver receiver;

   /**
    * Null until the first PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, and replaced whole on
    * each later one.
    */
   private Playlist playlist;
   private RecyclerView recyclerView;
   /**
    * Null until onCreateOptionsMenu runs, which is why startRefreshSpinner may have to defer.
    */
   private MenuItem refreshMenuItem;
   private boolean startProgressWhenReady;

   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         // Syncing here covers the case where the playlist arrived before the player connected.
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         syncServicePlaylist();
         updateNowPlaying();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         audioService = null;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.preloadFile("Podcast_1598721484_2bff86ca6e_cache.dat");
         ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // The adapter is cleared so it stops using a service that is gone.
         cacheService = null;
         ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(null);
      }
   };

   /**
    * The intent that plays a track of the playlist; the request code must differ between pending
    * intents that differ only in extras, or PendingIntent reuses the old extras.
    */
   static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int trackIndex,
                                             String title, int requestCode)
   {
      // Player type 2 is the value this screen uses throughout, also in onStart,
      // syncServicePlaylist and playTrack.
      Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
      if(playlist != null)
      {
         intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
      }
      intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1598721484_2bff86ca6e_PlaylistManager.getActionPrefix());
      if((title != null) && !title.isEmpty())
      {
         intent.putExtra("com.callara.extra.TITLE", title);
      }
      // The service can reload the playlist from its file when no screen holds it.
      Intent loadIntent = Podcast_1598721484_2bff86ca6e_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
      // A fresh request code from IdGenerator keeps this nested PendingIntent from matching an
      // earlier one built from an equal load intent.
      intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
         PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
      // With flags 0, an existing PendingIntent that matches this intent and request code is
      // returned with its old extras.
      return PendingIntent.getService(context, requestCode, intent, 0);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Podcast_1598721484_2bff86ca6e_activity_title);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      // The activity serves as both the episode click listener and the context menu listener. The
      // adapter shows nothing until setPlaylist gives it a playlist, and it gets the cache service
      // only once cacheConnection connects.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, null,
         R.layout.podcast_list_row_podcast38387));

      Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Podcast_1598721484_2bff86ca6e_PlaylistManager.class);
      loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      // DAY_IN_MILLIS is 86,400,000 ms, so a file saved 25 hours earlier counts as too old to
      // load.
      loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // The manager runs the load as a service, and the result comes back only as a broadcast to
      // the Receiver.
      startService(loadIntent);
   }

   @Override
   public void onStart()
   {
      super.onStart();
      Intent audioIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
      // The result of bindService is recorded so onStop unbinds only a connection that was
      // actually made.
      audioBound = bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);

      // The cache service is started too, so it keeps running for downloads after the unbind.
      Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(),
         AudioCacheService.class);
      startService(cacheIntent);
      // The cache service is bound as well as started, so this screen can call it directly while
      // visible.
      cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

      // The filter covers manager, player and cache broadcasts. Any action the Receiver does not
      // match explicitly, such as state, now-playing text or cache changes, falls through to
      // updateNowPlaying.
      IntentFilter filter = new IntentFilter();
      for(String action : new String[] { MANAGER + "broadcast.PLAYLIST_LOADED",
         MANAGER + "broadcast.PLAYLIST_NOT_LOADED", MANAGER + "broadcast.PLAYLIST_EXPANDED",
         MANAGER + "broadcast.ERROR", "com.callara.broadcast.STATE_CHANGED",
         "com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.callara.broadcast.POSITION_CHANGED",
         "com.callara.broadcast.ERROR", "com.callara.AudioCache.broadcast.STATUS_CHANGE",
         "com.callara.AudioCache.broadcast.LOADED" })
      {
         filter.addAction(action);
      }
      // Broadcasts carrying the default category still pass the filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      receiver = new Receiver();
      // LocalBroadcastManager delivers on the main thread, so the Receiver can touch views
      // directly.
      localBroadcastManager.registerReceiver(receiver, filter);
   }

   @Override
   public void onStop()
   {
      super.onStop();
      // Unregistering first ensures no broadcast reaches the views once the screen is stopped.
      localBroadcastManager.unregisterReceiver(receiver);
      if(audioBound)
      {
         unbindService(audioConnection);
         audioBound = false;
         audioService = null;
      }
      ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(null);
      // The cache is saved while cacheService is still set. If the cache never connected,
      // saveCache receives null.
      AudioCacheService.saveCache(this, cacheService);
      if(cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheService = null;
      }
      // Because the receiver is gone, a refresh that finishes while the screen is stopped would
      // leave the spinner running, so it is collapsed here.
      stopRefreshSpinner();
   }

   /** Asks the playlist manager to read the feed again into a new playlist, which it saves. */
   private void expandPlaylist()
   {
      // An empty playlist with a fixed id is registered with the manager before the EXPAND request
      // is sent.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Podcast_1598721484_2bff86ca6e/podcast_playlist";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.itemClassName = "com.callara.Podcast_1598721484_2bff86ca6e_Episode";
      Podcast_1598721484_2bff86ca6e_PlaylistManager.setCurrentPlaylist(builder.build());

      Intent expandIntent = new Intent(MANAGER + "action.EXPAND", null, this, Podcast_1598721484_2bff86ca6e_PlaylistManager.class);
      expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1598721484_2bff86ca6e_track_files);
      expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1598721484_2bff86ca6e_track_titles);
      expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Podcast_1598721484_2bff86ca6e_track_descriptions);
      expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1598721484_2bff86ca6e_track_types);
      expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      // Saving the expanded playlist lets a LOAD within the next day find it without expanding
      // again.
      expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      // The spinner runs until an EXPANDED or ERROR broadcast, or until onStop.
      startRefreshSpinner();
   }

   /** Shows the loaded or expanded playlist and hands it to the player. */
   private void setPlaylist(Playlist loaded)
   {
      // The repeat mode chosen by the user survives each reload or refresh.
      if(playlist != null)
      {
         loaded.repeatMode = playlist.repeatMode;
      }
      playlist = loaded;
      // The player is synced before the adapter shows the new list.
      syncServicePlaylist();
      ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
      // Invalidating the menu makes onPrepareOptionsMenu re-evaluate whether goto_current_track is
      // visible.
      supportInvalidateOptionsMenu();
   }

   /**
    * Hands the playlist to the player unless the player holds another podcast's tracks; a new copy
    * of the playlist it plays takes over the current track.
    */
   private void syncServicePlaylist()
   {
      if((audioService == null) || (playlist == null)) return;

      Playlist servicePlaylist = audioService.getPlaylist();
      // An absent or empty player playlist is simply replaced by this one.
      if((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
         if(!servicePlaylist.isSamePlaylist(playlist)) return;
         // For example, if the player is on item 3 of an older copy, indexOf finds the same item
         // at 3 in the new copy, and the list marks it as current. A result of -1 leaves the
         // list's own index unchanged.
         int index = playlist.indexOf(audioService.getCurrentItem());
         if(index != -1)
         {
            playlist.setCurrentIndex(index);
         }
         // The player's repeat mode wins over the list's.
         playlist.repeatMode = servicePlaylist.repeatMode;
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
   }

   private boolean isCurrentPlaylistPlaying()
   {
      // False when either side is null, so callers may dereference audioService and playlist once
      // this returns true.
      return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void playTrack(int index)
   {
      if((audioService == null) || (playlist == null)) return;

      // Unlike syncServicePlaylist, this replaces the player's playlist unconditionally, even one
      // from another podcast.
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
      playIntent.putExtra("com.callara.extra.TRACK_INDEX", index);
      playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
      // A saved position resumes the track where it was left.
      AudioItem item = playlist.getItem(index);
      // Only a position of zero or more is treated as saved. A null item, for example from index
      // -1, skips the seek.
      if((cacheService != null) && (item != null) && (cacheService.getPosition(item.uri) >= 0))
      {
         playIntent.putExtra("com.callara.extra.SEEK_TO", cacheService.getPosition(item.uri));
      }
      startService(playIntent);
   }

   private void sendCommand(String action)
   {
      // The intent carries no extras, so the command applies to whatever the player currently has.
      startService(new Intent(action, null, this, AudioService.class));
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode)
   {
      // Both are set so the player and the list agree on the mode.
      if(audioService != null) audioService.setRepeatMode(repeatMode);
      if(playlist != null) playlist.repeatMode = repeatMode;
   }

   private void updateNowPlaying()
   {
      // The title changes only when the player plays this list, but the rows are always redrawn.
      if(isCurrentPlaylistPlaying())
      {
         ((TextView)findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
      }
      recyclerView.getAdapter().notifyDataSetChanged();
   }

   /** "Listening to" with the item's title and address, or with the podcast's title for no item. */
   private String getShareText(AudioItem item)
   {
      // An item titled "Ep 1" with uri "a.mp3" gives "Ep 1 a.mp3", while an empty title gives just
      // "a.mp3".
      String text = (item == null) ? ResourceLookup.getName(this, ResourceLookup.getId(this))
         : (((item.title != null) && (item.title.length() > 0)) ? item.title + " " : "") + item.uri;
      return getString(R.string.listening_to, text);
   }

   private void share(String text)
   {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(shareIntent);
   }

   private void openEpisode(int position)
   {
      Intent goIntent = new Intent(this, Podcast_1598721484_2bff86ca6e_Episode.class);
      // CLEAR_TOP reuses an episode screen already in the task and closes any screens above it.
      goIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      goIntent.putExtra("TRACK_INDEX", position);
      // The episode screen reads the playlist from the manager.
      Podcast_1598721484_2bff86ca6e_PlaylistManager.setCurrentPlaylist(playlist);
      // The launch is handed to AdLoader.showInterstitial, wrapped in an ActivityLauncher.
      AdLoader.showInterstitial(this, new ActivityLauncher(this, goIntent));
   }

   private void startRefreshSpinner()
   {
      // Before the menu exists, onCreateOptionsMenu starts the spinner.
      startProgressWhenReady = (refreshMenuItem == null);
      if(refreshMenuItem != null)
      {
         // Expanding the refresh item's action view is what shows the spinner.
         MenuItemCompat.expandActionView(refreshMenuItem);
      }
   }

   private void stopRefreshSpinner()
   {
      startProgressWhenReady = false;
      if(refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
   }

   @Override
   public void onEpisodeClick(int position)
   {
      // Negative positions, such as a row no longer bound, are ignored.
      if(position >= 0) openEpisode(position);
   }

   @Override
   public void populateContextMenu(ContextMenu menu, int position)
   {
      // An invalid position leaves the menu empty.
      if((playlist == null) || !playlist.isValidIndex(position)) return;

      menu.setHeaderTitle(playlist.getItem(position).title);
      // playingThis is true only when the player holds this playlist and sits on this row.
      boolean playingThis = isCurrentPlaylistPlaying() && (audioService.currentTrackIndex == position);
      // For the row that is playing, the menu offers pause, stop and share. For a paused row it
      // offers play and, unless stopped, stop. Any other row gets play and share.
      if(!playingThis || !audioService.isPlaying())
      {
         menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
      }
      if(playingThis && audioService.isPlaying())
      {
         menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
      }
      if(playingThis && !audioService.isStopped())
      {
         menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
      }
      menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the row position stored by populateContextMenu.
      int position = item.getItemId();
      // The position is checked again because the playlist may have been replaced while the menu
      // was open.
      if((playlist == null) || !playlist.isValidIndex(position)) return super.onContextItemSelected(item);

      switch(item.getGroupId())
      {
         case CONTEXT_GROUP_PLAY: playTrack(position); return true;
         case CONTEXT_GROUP_PAUSE: sendCommand("com.callara.audio.action.PAUSE"); return true;
         case CONTEXT_GROUP_STOP: sendCommand("com.callara.audio.action.STOP"); return true;
         case CONTEXT_GROUP_SHARE: share(getShareText(playlist.getItem(position))); return true;
         default: return super.onContextItemSelected(item);
      }
   }

   /** The list controls: play, pause, stop, previous, next and the repeat indicator. */
   public void onClick(View view)
   {
      int id = view.getId();

      if(id == R.id.play)
      {
         // When no playlist exists the index is -1, but playTrack returns early anyway.
         playTrack((playlist != null) ? playlist.getCurrentIndex() : -1);
      }
      else if(id == R.id.pause)
      {
         sendCommand("com.callara.audio.action.PAUSE");
      }
      else if(id == R.id.stop)
      {
         sendCommand("com.callara.audio.action.STOP");
      }
      else if((id == R.id.prev) || (id == R.id.next))
      {
         // Only the player's own playlist moves the player; otherwise the list's current track moves.
         if(isCurrentPlaylistPlaying())
         {
            // The service supplies its own previous and next actions.
            sendCommand((id == R.id.prev) ? audioService.getPrevAction() : audioService.getNextAction());
         }
         else if(playlist != null)
         {
            if(id == R.id.prev) playlist.previous();
            else playlist.next(Playlist.AdvanceReason.MANUAL);
            recyclerView.getAdapter().notifyDataSetChanged();
         }
      }
      else if(id == R.id.indicator_repeat)
      {
         // Each tap moves to the next mode: off, one track, all tracks, then off again.
         Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         setRepeatMode((mode == Playlist.RepeatMode.OFF) ? Playlist.RepeatMode.ONE_TRACK
            : (mode == Playlist.RepeatMode.ONE_TRACK) ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
      MenuItem shareItem = menu.findItem(R.id.share);
      // Share is forced to show as an action with its icon, whatever the menu resource says.
      shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      shareItem.setIcon(R.drawable.ic_share_black_24dp);
      refreshMenuItem = menu.findItem(R.id.refresh);
      // This replays a spinner request made before the menu existed.
      if(startProgressWhenReady)
      {
         startRefreshSpinner();
      }
      return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // isCurrentPlaylistPlaying guarantees a non-null playlist before getCurrentIndex is called.
      menu.findItem(R.id.goto_current_track).setVisible(isCurrentPlaylistPlaying() && (playlist.getCurrentIndex() != -1));
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch(item.getItemId())
      {
         case R.id.refresh: expandPlaylist(); return true;
         case R.id.stop: sendCommand("com.callara.audio.action.STOP"); return true;
         case R.id.repeat_mode_off: setRepeatMode(Playlist.RepeatMode.OFF); return true;
         case R.id.repeat_mode_all: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS); return true;
         case R.id.repeat_mode_single: setRepeatMode(Playlist.RepeatMode.ONE_TRACK); return true;
         case R.id.preferences: startActivity(new Intent(this, PodcastPreferences.class)); return true;

         case R.id.share:
         {
            // The track in the player when it plays this podcast, else the list's current track.
            AudioItem current = null;
            if(isCurrentPlaylistPlaying() && audioService.hasActiveTrack())
            {
               current = audioService.getCurrentItem();
            }
            else if((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               current = playlist.getCurrentItem();
            }
            share(getShareText(current));
            return true;
         }

         case R.id.goto_current_track:
            // The same test as in onPrepareOptionsMenu is repeated because the menu can be stale.
            if(isCurrentPlaylistPlaying() && (playlist.getCurrentIndex() != -1))
            {
               openEpisode(playlist.getCurrentIndex());
            }
            else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;

         // The play order stays sequential, as in every podcast screen.
         default: return super.onOptionsItemSelected(item);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast_1598721484_2bff86ca6e_activity_title); }

   @Override
   protected String getActivityTypeForAnalytics() { return "Podcast"; }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent screen class names come from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() { return false; }

   @Override
   protected boolean isParentReachable() { return reachabilityChecker.isReachable(this, "material"); }

   @Override
   protected boolean isToolbarEnabled() { return true; }

   /** Broadcasts of the playlist manager, the player and the audio cache. */
   class Receiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
            || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action))
         {
            // The playlist is read from the manager's current playlist, not from the intent.
            Playlist loaded = Podcast_1598721484_2bff86ca6e_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) setPlaylist(loaded);
            // The spinner stops on a plain load as well as after an expand.
            stopRefreshSpinner();
         }
         else if((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
         {
            // No saved playlist of the last day: the feed is read.
            expandPlaylist();
         }
         else if((MANAGER + "broadcast.ERROR").equals(action))
         {
            stopRefreshSpinner();
         }
         else if("com.callara.broadcast.POSITION_CHANGED".equals(action))
         {
            if(isCurrentPlaylistPlaying())
            {
               ((TextView)findViewById(R.id.time_current)).setText(
                  TimeFormatter.formatTime(intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0)));
            }
         }
         else if("com.callara.broadcast.ERROR".equals(action))
         {
            ((TextView)findViewById(R.id.track_title)).setText(intent.getStringExtra("com.callara.extra.ERROR_MESSAGE"));
         }
         else
         {
            // State, now-playing text and cache broadcasts all just refresh the title and rows.
            updateNowPlaying();
         }
      }
   }
} // class Podcast_1598721484_2bff86ca6e
