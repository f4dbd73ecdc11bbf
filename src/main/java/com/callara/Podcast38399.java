/*
 * Lists podcast episodes from a playlist in a RecyclerView and drives playback, downloads and
 * per-episode actions through a bound AudioService and AudioCacheService. The playlist is either
 * built at once from resource arrays or obtained from Podcast38399_PlaylistManager, which loads,
 * expands and saves it in the background and answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop saves, cancels the cache sync, unbinds and unregisters, so the receivers are live only
 * between those two calls. When the cache service connects or one of its index files loads,
 * CacheSyncTask reconciles cache entries with the files on storage and with the player's state,
 * then rebinds the list rows. Context menu items built in populateContextMenu carry the action as
 * group id and the track index as item id, and onContextItemSelected dispatches on that pair.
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

/**
 * Podcast episode list activity.
 */
public class Podcast38399 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    // -----------------------
    // Inner Classes
    // -----------------------

    /**
     * AsyncTask that syncs the cache service state with the tracks in the playlist.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * The task keeps no state of its own; doInBackground reads the outer activity's playlist,
         * services and flags at run time, so a task started before the services bind finds them
         * null and reports no change.
         */
        public CacheSyncTask() {
        }

        /**
         * Do sync in background thread.
         *
         * @param params (unused)
         * @return cache sync result
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Sanity checks
            AudioCacheService cacheService = Podcast38399.this.audioCacheService;
            // Both references are copied to locals once, so the loop keeps working on the same
            // objects even if the UI thread swaps in a new playlist or clears the cache service
            // while the sync runs.
            Playlist playlist = Podcast38399.this.playlist;
            // Returning false makes onPostExecute skip the adapter refresh, so an early sync with
            // a missing service costs nothing on the UI thread.
            if (playlist == null || cacheService == null) {
                return Boolean.valueOf(false);
            }

            // See whether we can access external storage and download files.
            boolean storageMounted = StorageUtils.isExternalStorageAvailable();
            // Both flags are sampled once per run. The file checks below look at disk only when
            // storage is mounted, so an unmounted card makes every pinned or DOWNLOADED entry
            // count as missing, while downloadAllowed only gates the start of queued downloads.
            boolean downloadAllowed = StorageUtils.isDownloadAllowed();

            // Sync all currently playing files from the audio service
            boolean changed = false;
            int count = 0;
            // Two near-identical loops follow. This one, used when an audio service is bound, also
            // reconciles PLAYING, STREAMING and PAUSED with the live player and starts queued
            // downloads; the else branch only checks files against the cache entries.
            if (Podcast38399.this.audioService != null) {
                // When the service holds another playlist, currentItem is AudioItem.empty() and
                // playlistIsCurrent being false alone makes every PLAYING or STREAMING entry of
                // this list get demoted to STOPPED further down.
                boolean playlistIsCurrent = playlist.isSamePlaylist(Podcast38399.this.audioService.getPlaylist());
                AudioItem currentItem = playlistIsCurrent ? Podcast38399.this.audioService.getCurrentItem() : AudioItem.empty();
                count = playlist.size();
                // isCancelled is checked on each pass, so cancel(true) from onStop ends the sync
                // after the current item; updates already written to the cache service stay in
                // place.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    // A null slot is skipped so one bad entry does not stop the rest of the list
                    // from being checked.
                    if (item == null) {
                        continue;
                    }
                    // The item's URI is the key for every lookup and update in the cache service.
                    String playlistItemName = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    // Items without a cache entry skip the file and queue checks, but they still
                    // reach the player-state step at the end of the loop body.
                    if (cacheService.containsEntry(playlistItemName)) {
                        // Get the playlist entry
                        CacheItem cacheItem = cacheService.getItem(playlistItemName);
                        // The pinned flag is tested first; because of the else-if, a pinned entry
                        // never reaches the DOWNLOADED-state branch in the same pass.
                        if (cacheItem.downloaded) {
                            // Cache entry is currently marked as pinned -- check whether its file still exists
                            boolean exists = false;
                            // A null or empty file name counts as missing, so the entry is
                            // unpinned; getFilePath is only ever called with a non-empty name.
                            if (storageMounted && cacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) {
                                String localFilePath = cacheService.getFilePath(cacheItem.fileName);
                                if (new File(localFilePath).exists()) {
                                    exists = true;
                                }
                            }
                            // Only a missing file is a change; a pinned entry whose file exists is
                            // left as it is and does not set changed.
                            if (!exists) {
                                // Fix cache entry status
                                cacheService.setFlag(playlistItemName, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Cache entry is currently marked as downloaded -- ensure file exists
                            boolean exists = false;
                            if (storageMounted && cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                String localFilePath = cacheService.getFilePath(cacheItem.fileName);
                                if (new File(localFilePath).exists()) {
                                    exists = true;
                                }
                            }
                            // This branch is only reached when the pinned flag was false, so
                            // either outcome alters the entry: a present file gets pinned, so the
                            // next sync takes the first branch, and a missing file drops the entry
                            // back to NONE. That is why changed is set unconditionally.
                            if (exists) {
                                // File is ok
                                cacheService.setFlag(playlistItemName, true);
                            } else {
                                // File not found -- reset the entry
                                cacheService.setStatus(playlistItemName, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // Start downloading queued items if downloads are allowed.
                        CacheItem.CacheState cacheItemStatus = cacheItem.state;
                        // A QUEUED entry is started only while downloads are allowed, the item is
                        // remote and it is not a live stream. Starting a download does not set
                        // changed, so it alone does not trigger a list refresh.
                        if (downloadAllowed && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote()
                                    && !item.type.isLiveStream()) {
                                // Start download
                                cacheService.download(item.uri, false);
                            }
                        } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING
                                || cacheItemStatus == CacheItem.CacheState.STREAMING)
                                && (!playlistIsCurrent || !isCurrentItem)) {
                            // Item is marked as playing, but it is not the current item.
                            cacheService.setStatus(playlistItemName, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // This runs for every item, cached or not, but only the service's current item
                    // of this playlist matches, and its status is overwritten from the live
                    // player. Example: the service is streaming item 3 of this playlist, so item 3
                    // becomes STREAMING while any other item marked PLAYING was set to STOPPED
                    // above.
                    if (playlistIsCurrent && isCurrentItem) {
                        // Sync cache service with current playlist item's player state
                        if (Podcast38399.this.audioService.isPlaying()) {
                            // Streaming is checked only inside isPlaying, so a paused player never
                            // produces STREAMING, and a stopped player leaves the entry's status
                            // untouched and does not count as a change.
                            if (Podcast38399.this.audioService.isStreaming()) {
                                cacheService.setStatus(playlistItemName, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setStatus(playlistItemName, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (Podcast38399.this.audioService.isPaused()) {
                            cacheService.setStatus(playlistItemName, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Sync cache service without current playlist item's player state
                count = playlist.size();
                // With no bound audio service there is no current item, so nothing is synced to or
                // from the player and queued downloads are not started here; only pinned and
                // DOWNLOADED entries are checked against disk.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String playlistItemName = item.uri;
                    if (cacheService.containsEntry(playlistItemName)) {
                        // Get the playlist entry
                        CacheItem cacheItem = cacheService.getItem(playlistItemName);
                        if (cacheItem.downloaded) {
                            // Cache entry is currently marked as pinned -- check whether its file still exists
                            boolean exists = false;
                            if (storageMounted && cacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0) {
                                String localFilePath = cacheService.getFilePath(cacheItem.fileName);
                                if (new File(localFilePath).exists()) {
                                    exists = true;
                                }
                            }
                            if (!exists) {
                                // Fix cache entry status
                                cacheService.setFlag(playlistItemName, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Cache entry is currently marked as downloaded -- ensure file exists
                            boolean exists = false;
                            if (storageMounted && cacheService != null && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0) {
                                String localFilePath = cacheService.getFilePath(cacheItem.fileName);
                                if (new File(localFilePath).exists()) {
                                    exists = true;
                                }
                            }
                            if (exists) {
                                // File is ok
                                cacheService.setFlag(playlistItemName, true);
                            } else {
                                // File not found -- reset the entry
                                cacheService.setStatus(playlistItemName, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The result is boxed because the task's result type is Object; onPostExecute unboxes
            // it again.
            return Boolean.valueOf(changed);
        }

        /**
         * Called on the UI thread when sync is cancelled.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Called on the UI thread after synchronization is complete.
         *
         * @param result true if anything was updated
         */
        @Override
        protected void onPostExecute(Object result) {
            // The cast relies on doInBackground, which returns a Boolean on every path.
            boolean anythingChanged = ((Boolean) result).booleanValue();
            // Skipping on cancel keeps a stopped activity's list untouched; skipping when nothing
            // changed avoids rebinding every visible row for no reason.
            if (isCancelled() || !anythingChanged) {
                return;
            }
            if (Podcast38399.this.episodeList != null) {
                RecyclerView.Adapter adapter = Podcast38399.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcast receiver for intents broadcast by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receive intent broadcasts from SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // Nothing to do.
            } else if ("com.callara.SetRingtoneService.ERROR".equals(intentAction)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Broadcast receiver for intents broadcast by PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receive intent broadcasts from PlaylistManager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // PLAYLIST_LOADED follows a loadPlaylist request. The new list is taken from the
            // manager's static current playlist, not from the intent.
            if ("com.callara.Podcast38399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Retrieve new Playlist instance and update all the things
                boolean shouldStartPlaying = false;
                // shouldStartPlaying is decided before the playlist field is replaced, so it
                // compares the service's playlist with the old one; it is true when the service
                // has no playlist or holds the same one.
                if (Podcast38399.this.audioService != null) {
                    Playlist audioServicePlaylist = Podcast38399.this.audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(Podcast38399.this.playlist)) {
                        shouldStartPlaying = true;
                    }
                }
                // Repeat is reset to OFF and shuffle comes from currentShuffleMode, whatever modes
                // the loaded file carried.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = Podcast38399.this.currentShuffleMode();
                Playlist newPlaylist = Podcast38399_PlaylistManager.getCurrentPlaylist();
                // With a null result nothing is swapped, the list is not refreshed and the menu is
                // not invalidated.
                if (newPlaylist != null) {
                    Podcast38399.this.playlist = newPlaylist;
                    Podcast38399.this.playlist.repeatMode = savedRepeatMode;
                    Podcast38399.this.playlist.shuffleMode = savedShuffleMode;

                    // Update attached audio service, if any
                    Podcast38399.this.updateServicePlaylist(Podcast38399.this.playlist);
                    // refreshList runs after updateServicePlaylist, so the new playlist already
                    // carries the service's current index and playback state when the adapter
                    // binds it. The save that follows also republishes this list as the manager's
                    // current playlist.
                    Podcast38399.this.refreshList();

                    // Save the playlist so we can retrieve it on restart
                    Podcast38399.this.savePlaylist();

                    // audioService is non-null whenever shouldStartPlaying is true, because the
                    // flag is only set inside the null check above.
                    if (shouldStartPlaying) {
                        Podcast38399.this.audioService.setPlaylist(Podcast38399.this.playlist);
                        Podcast38399.this.audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item reflects the new
                    // list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Playlist needs to be expanded and reloaded.
                Podcast38399.this.expandPlaylist();
            } else if ("com.callara.Podcast38399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Everything went smoothly
            } else if ("com.callara.Podcast38399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // PLAYLIST_EXPANDED repeats the LOADED handling without saving, since
                // expandPlaylist already asks the manager to save after expanding, and it also
                // ends the refresh spinner that expandPlaylist started.
                boolean shouldStartPlaying = false;
                if (Podcast38399.this.audioService != null) {
                    Playlist audioServicePlaylist = Podcast38399.this.audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(Podcast38399.this.playlist)) {
                        shouldStartPlaying = true;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = Podcast38399.this.currentShuffleMode();
                Playlist newPlaylist = Podcast38399_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast38399.this.playlist = newPlaylist;
                    Podcast38399.this.playlist.repeatMode = savedRepeatMode;
                    Podcast38399.this.playlist.shuffleMode = savedShuffleMode;
                    Podcast38399.this.updateServicePlaylist(Podcast38399.this.playlist);
                    Podcast38399.this.refreshList();
                    if (shouldStartPlaying) {
                        Podcast38399.this.audioService.setPlaylist(Podcast38399.this.playlist);
                        Podcast38399.this.audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stopped even when getCurrentPlaylist returns null, so a failed swap still ends
                // the spinner.
                Podcast38399.this.stopRefreshAnimation();
            } else if ("com.callara.Podcast38399.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // An error occurred
                String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                // The extra holds an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other text, so the manager must send names of
                // PlaylistStatus constants.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error needs UI work here: without this the spinner
                        // started by expandPlaylist would keep running.
                        case ERROR_EXPANDING:
                            Podcast38399.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for intents broadcast by AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receive intent broadcasts from AudioCacheService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // A status change can affect any row's download indicator, so the whole adapter is
            // notified. episodeList is set in onCreate, before onStart registers this receiver.
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = Podcast38399.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                // Look up the downloaded track in the playlist
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (Podcast38399.this.playlist != null) {
                        Podcast38399.this.playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(intentAction)) {
                // Tell user when a track of this playlist is deleted
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                // Only deletions of tracks in this playlist raise a toast; indexOfUri returning -1
                // means the URI is not in this list.
                if (fromUri != null && fromUri.length() > 0) {
                    // See if current playlist has a track with this URI
                    if (Podcast38399.this.playlist != null) {
                        int itemId = Podcast38399.this.playlist.indexOfUri(fromUri);
                        if (itemId != -1) {
                            Toast.makeText(Podcast38399.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two index files this activity asks the cache service for are acted on;
                // a LOADED broadcast naming any other file is ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38399_cache.dat"))) {
                    // Sync cache state with the loaded data
                    Podcast38399.this.startCacheSync();
                    // The sync just started re-checks entries now in memory and refreshes again if
                    // it changes anything; this notify redraws the rows at once without waiting
                    // for it.
                    RecyclerView.Adapter adapter = Podcast38399.this.episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                // Nothing to do.
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                // Null or empty messages are dropped so no blank toast appears.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38399.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Broadcast receiver for intents broadcast by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive intent broadcasts from AudioService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Every playback broadcast is ignored while the service holds a different playlist, so
            // another list's progress never moves this screen's seek bar or rows.
            boolean playlistPlaying = Podcast38399.this.isCurrentPlaylistPlaying();
            if (!playlistPlaying) {
                return;
            }

            // A state change can move the playing marker from one row to another, so every row is
            // rebound.
            if ("com.callara.broadcast.STATE_CHANGED".equals(intentAction)) {
                String oldState = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast38399.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // progressBar is null after onStop, so a late position broadcast is dropped. The
                // same position value feeds the seek bar and the formatted time label, keeping the
                // two in step.
                if (Podcast38399.this.progressBar != null) {
                    int newPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    Podcast38399.this.progressBar.setProgress(newPosition);
                    Podcast38399.this.setCurrentTime(TimeFormatter.formatTime(newPosition));
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Nothing to do.
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do.
            } else if ("com.callara.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                // setStatusText also keeps the message in statusText, so onSaveInstanceState
                // carries it across a rotation and onCreate shows it again.
                if (errorMessage != null) {
                    Podcast38399.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // -----------------------
    // Static Constants
    // -----------------------

    /**
     * Default value to load the list view with when no desired index has been stored
     * in the activity preferences.
     */
    private static final int RANKED_LIST_DEFAULT_INDEX = 0;

    /**
     * List index preference key.
     */
    private static final String RANKED_LIST_INDEX = "listIndex";

    /**
     * Player state preference key.
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * Track index preference key.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Filename of saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast38399_playlist.json";

    /**
     * State key used to save the item whose track info is being retrieved.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * State key used to save the last stream query that failed.
     */
    private static final String LAST_BAD_7DIGRAM_SET = "LastBad7Html";

    /**
     * State key that indicates that the track info dialog is being displayed.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * State key used to save whether the playlist is expandable.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * State key used to save last position of scroll
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * State key for the text displayed in the status line.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * State keys for the track info dialog contents.
     */
    private static final String TRACK_INFO_DIALOG_TITLE = "TrackInfoTitle";
    /**
     * Each of these keys holds the matching trackInfo field; onSaveInstanceState writes them and
     * onCreate reads them back to refill the track info dialog.
     */
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * State keys for the refresh action.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * NEED_REFRESH_ACTION keeps whether the refresh item is shown;
     * START_PROGRESS_WHEN_ACTION_READY stores refreshAnimating, a spinner that must start once the
     * menu item exists.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Launch intent extras.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * The autoplay extra is read only in onCreate and only when there is no saved state, so a
     * recreated activity does not replay the launch request.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Request code for the Write Settings screen.
     */
    private static final int ANDROMO_REQUEST_CODE_SETTINGS_WRITE = 50;

    /**
     * Dialog ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog: onCreateDialog builds each dialog, and onPrepareDialog fills the
     * info dialog or starts the lookup behind the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Build a PendingIntent that starts the AudioService playing the given track.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int selectedIndex, String title, int requestCode) {
        // PendingIntents that differ only in extras match each other, and flag 0 returns the
        // existing one, so each call needs its own requestCode; the one caller in this activity
        // passes IdGenerator.nextId() to keep different tracks' play intents apart.
        Intent mediaButtonIntent = createPlayIntent(context, playlist, selectedIndex, title);
        PendingIntent result = PendingIntent.getService(context, requestCode, mediaButtonIntent, 0);
        return result;
    }

    /**
     * Build an Intent that starts the AudioService playing the given track.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int selectedIndex,
                                           String title) {
        // Create service intent to start playing with the selected audio item
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        // The track index and player type 2 tell the service what to play; the playlist id is
        // added only when a playlist exists, and the title only when it is non-empty.
        intent.putExtra("com.callara.extra.TRACK_INDEX", selectedIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        String audioServicePrefix = Podcast38399_PlaylistManager.getPrefix();
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", audioServicePrefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }

        // Add playlist data
        Intent playlistIntent = Podcast38399_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A fresh request code keeps this inner PendingIntent from matching and reusing an earlier
        // one.
        int requestCode = IdGenerator.nextId();
        PendingIntent playlistPendingIntent = PendingIntent.getService(context, requestCode,
                playlistIntent, 0);
        // The service receives a PendingIntent it can send to have the playlist manager load
        // PLAYLIST_FILENAME, the same file name loadPlaylist and savePlaylist use.
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
        return intent;
    }

    /**
     * Whether "download" and "download & play" options are offered.
     */
    private static boolean downloadAndPlayEnabled;

    /**
     * Artist being shown in an AlertDialog displaying track info.
     * <p>
     * Store copies for use by onPrepareDialog, where the AlertDialog is re-created / updated.
     */
    String trackInfoArtist;

    /**
     * Album being shown in an AlertDialog displaying track info.
     * <p>
     * Store a copy for use by onPrepareDialog, where the AlertDialog is re-created / updated.
     */
    String trackInfoAlbum;

    /**
     * Year/date being shown in an AlertDialog displaying track info.
     * <p>
     * Store a copy for use by onPrepareDialog, where the AlertDialog is re-created / updated.
     */
    String trackInfoYear;

    /**
     * Description being shown in an AlertDialog displaying track info.
     * <p>
     * Store a copy for use by onPrepareDialog, where the AlertDialog is re-created / updated.
     */
    String trackInfoDescription;

    /**
     * Whether the track info dialog is being shown.
     */
    boolean showingTrackInfo;

    /**
     * Task used to retrieve track info.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Item for which track info is being retrieved.
     */
    AudioItem trackInfoItem;

    /**
     * Stream query that failed (used to prevent repeated, useless requests for the same
     * query).
     */
    volatile String lastFailedUrl;

    // -----------------------
    // Members
    // -----------------------

    /**
     * Broadcast receiver for intents coming from PlaylistManager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Broadcast receiver for intents coming from AudioCacheService.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Broadcast receiver for intents coming from SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * A broadcast manager for broadcast messages that do not need to travel between separate
     * processes.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Broadcast receiver for intents coming from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Whether or not an audio service binding was requested.
     */
    private boolean audioServiceBinding = false;

    /**
     * Local binding to the AudioService.
     */
    private AudioService audioService;

    /**
     * Whether or not a bound AudioService connection is established.
     */
    private boolean audioServiceConnected = false;

    /**
     * Whether or not an audio cache service binding was requested.
     */
    private boolean cacheStartRequested;

    /**
     * Local binding to the AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether or not a bound AudioCacheService connection is established.
     */
    private boolean cacheServiceBound;

    /**
     * View that displays the status text.
     */
    private TextView trackTitleView;

    /**
     * Seekbar that tracks play progress.
     */
    private SeekBar progressBar;

    /**
     * View that displays the current play time.
     */
    private TextView currentTimeView;

    /**
     * Toast object used to show notification popups.
     */
    private Toast toast = null;

    /**
     * Unset color values.
     */
    private int titleTextColor = -536870913;
    private int bodyTextColor = -536870913;

    /**
     * Track index which triggers immediate play attempt once the audio service is ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Toggle determining whether play attempt should be made after list refresh
     * is completed.
     */
    private boolean pendingAutoPlay;

    /**
     * Whether saving a track as a ringtone is enabled.
     */
    private boolean ringtonePermissionPending = false;

    /**
     * Whether saving a track as a notification sound is enabled.
     */
    private boolean notificationPermissionPending = false;

    /**
     * Whether saving a track as an alarm sound is enabled.
     */
    private boolean alarmPermissionPending = false;

    /**
     * Whether sharing a track from the context menu is enabled. */
    private boolean shareEnabled = true;

    /**
     * Whether or not to show the share action. */
    private boolean showShareAction = true;

    /**
     * Whether the current time view is shown by the blink callback.
     */
    private boolean blinkVisible = false;

    /**
     * Handler used to post work to the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * In-memory Playlist reference currently of items being displayed.
     */
    private Playlist playlist;

    /**
     * Data source for current cache list.
     */
    private CacheSnapshot cacheSource;

    /**
     * Preferred playback mode.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Task for cache sync operation.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View being shown in an AlertDialog displaying track info. Store a copy in order to update it
     * and reuse in subsequent displays.
     */
    private View trackInfoView;

    /**
     * Title being shown in an AlertDialog displaying track info. Store a copy of the title being
     * shown to allow re-creating the dialog during onPrepareDialog().
     */
    String trackInfoTitle;

    /**
     * Stream text (stream status info, etc) being shown in an AlertDialog displaying track
     * info.
     * <p>
     * Store a copy for use by onPrepareDialog, where the AlertDialog is re-created / updated.
     */
    String trackInfoShoutcast;

    /**
     * Amount by which track info dialog is scrolled, measured in pixels.
     */
    int trackInfoScrollY;

    /**
     * Refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Toggle enabling the refresh animation once the menu item has been instantiated.
     */
    private boolean refreshAnimating;

    /**
     * Whether or not the activity should show or hide the refresh button.
     */
    private boolean needRefreshAction;

    /**
     * Whether the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * Whether the activity is being retained for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Theme id, or -1 if not set.
     */
    int themeId = -1;

    /**
     * Indicates what kind of an action is pending permission - one of constants 1
     * (ringtone), 2 (notification sound), 3 (alarm).
     */
    private int permissionRequestCode = -1;

    /**
     * Indicates which track the permission request is about.
     */
    private int permissionTrackIndex = -1;

    /**
     * Display rotation, or -1 if unknown.
     */
    private int displayRotation = -1;

    /**
     * Reference to the view used to show the list of tracks.
     */
    protected RecyclerView episodeList;
    /**
     * Kept so saveListState can read the first fully visible row and restoreListPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager listLayoutManager;

    /**
     * Helper that checks whether the parent activity is reachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker =
            new AndromoActivity.NavigationHelper();

    /**
     * Text to display in the status line.
     */
    private String statusText;

    /**
     * Toolbar color reported by the toolbar swatch.
     */
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
            return true;

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Podcast38399_activity_title);
        return activityTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when saved state shows the info dialog open or a lookup in flight; it then
        // sets the maximum playlist age passed to loadPlaylist to 0 instead of 86,400,000 ms.
        boolean hadTrackInfo = false;
        super.onCreate(savedInstanceState);

        // Obtained before onStart can run; onStart and onStop use this one manager to register and
        // unregister all four receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Apply activity title
        setToolbarTitle(R.string.Podcast38399_activity_title);

        // Fetch list view
        episodeList = (RecyclerView) findViewById(R.id.recycler);
        // Changes in content do not change the layout size of the RecyclerView
        episodeList.setHasFixedSize(true);
        // Use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(listLayoutManager);

        // Fetch theme ID if not yet known
        if (this.themeId == -1) {
            // themeId is looked up only once per instance; the share code passes it to
            // ResourceLookup.getName when it has no track text to share.
            this.themeId = ResourceLookup.getId(this);
        }

        // Restore state if we're being restored after an orientation change
        if (savedInstanceState != null) {
            // These fields restore what onPrepareDialog shows in the track info dialog, so a
            // dialog showing before rotation comes back with the same contents.
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            hadTrackInfo = this.showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString(LAST_BAD_7DIGRAM_SET);

            // A non-null item means a track info lookup was running when state was saved; its
            // presence also forces the zero maximum playlist age below.
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.trackInfoItem != null) {
                hadTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_DIALOG_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restore status text
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            // setStatusText looks up and caches the title view, so the restored text appears at
            // once.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            // refreshAnimating is restored so onCreateOptionsMenu can start the spinner once the
            // refresh item exists again.
            this.refreshAnimating = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Handle autoplay request
        Intent autoPlayIntent = getIntent();
        // Only a fresh launch reads the autoplay index, with -1 meaning none. It is consumed when
        // the audio service connects with a playlist present, or when refreshList runs with a
        // bound service.
        if (autoPlayIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = autoPlayIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            autoPlayIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        this.pendingAutoPlay = false;

        // Load the saved playlist if the playlist is expandable, otherwise build it from resources.
        if (!Podcast38399_PlaylistManager.isBusyLoading(this)) {
            // Playlist needs to be loaded.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38399_track_types, R.array.Podcast38399_track_files);
            // An expandable playlist arrives later from the playlist manager, answered by
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise the list is built right here from
            // resource arrays and shown at once.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours. Example: a fresh launch passes 86,400,000 as the
                // maximum age of the saved playlist; an instance restored with the info dialog
                // open passes 0.
                long maxPlaylistAgeMillis = hadTrackInfo || this.showingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxPlaylistAgeMillis);
            } else {

                // Same id, source, modes and item class as expandPlaylist uses, so both paths
                // describe the same playlist and the id stays stable for isSamePlaylist
                // comparisons.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.id = "Podcast38399/podcast_playlist_64";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Podcast38399_track_files,
                        R.array.Podcast38399_track_titles, R.array.Podcast38399_track_descriptions,
                        R.array.Podcast38399_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.callara.Podcast38399_Episode";
                playlist = trackBuilder.build();
                // audioCacheService may still be null at this point; cacheConnection later hands
                // the bound service to the adapter.
                refreshList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the expandable and refresh
            // flags; after rotation the values restored from the bundle above are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38399_track_types, R.array.Podcast38399_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Playlist has already been loaded -- see if it is being expanded
            if (Podcast38399_PlaylistManager.isExpanding(this)) {
                // Resumes the spinner for an expansion that outlived the previous instance; the
                // menu does not exist yet, so startRefreshAnimation only records the request in
                // refreshAnimating.
                startRefreshAnimation();
            }
        }

        // Set output stream type for volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad display
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up ad display
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Build a description of the given track, including album, artist and date when available.
     *
     * @param selectedItem Selected audio item.
     * @return Track info string.
     */
    private String describeTrack(AudioItem selectedItem) {
        // Builds "title (album, artist, date) uri" with empty parts left out, then wraps it in
        // listening_to. Example: title T, artist A, no album and a date give "T (A, formatted
        // date) uri"; no title gives just the uri; a null item leaves the text empty before
        // wrapping.
        String selectedTitle = "";
        if (selectedItem != null) {
            String itemTitle = selectedItem.title;
            boolean hasTitle = itemTitle != null && itemTitle.length() > 0;
            if (hasTitle) {
                selectedTitle = itemTitle;
                String albumTitle = selectedItem.album;
                String artistName = selectedItem.artist;
                String yearText = selectedItem.date;

                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                boolean hasAdditionalText = hasAlbum || hasArtist || hasYear;
                if (hasAdditionalText) {
                    selectedTitle += " (";
                    if (hasAlbum) {
                        selectedTitle += albumTitle;
                        if (hasArtist) {
                            selectedTitle += ", " + artistName;
                        }
                        if (hasYear) {
                            // The date text is parsed and shown in the device locale's abbreviated
                            // date form, the same format in all three branches.
                            Date yearDate = DateParser.parse(yearText);
                            selectedTitle += ", " +
                                    DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (!hasArtist) {
                        // With neither album nor artist only the date goes inside the parentheses,
                        // without a leading comma; if all three were empty the parentheses were
                        // not opened at all.
                        if (hasYear) {
                            Date yearDate = DateParser.parse(yearText);
                            selectedTitle +=
                                    DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        selectedTitle += artistName;
                        if (hasYear) {
                            Date yearDate = DateParser.parse(yearText);
                            selectedTitle += ", " +
                                    DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    selectedTitle += ")";
                }
                // In the titled branch the text is already non-empty, so the uri is always
                // separated from it by one space.
                if (selectedTitle.length() > 0) {
                    selectedTitle += " ";
                }
                selectedTitle += selectedItem.uri;
            } else {
                // Without a title only the uri is used; a null or empty uri leaves the text empty.
                String fileName = selectedItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    selectedTitle = selectedItem.uri;
                }
            }
        }
        // The assembled text is formatted into the listening_to resource string, which both share
        // paths send as plain text.
        String trackInfoText = getString(R.string.listening_to, selectedTitle);
        return trackInfoText;
    }

    /**
     * Check for required permissions, then save track as a ringtone/notification sound/alarm sound,
     * as indicated by the requestCode parameter.
     *
     * @param requestCode Indicates what to save as.
     * @param itemId      Index of current track.
     */
    private void handlePermissionAndSet(int requestCode, int itemId) {
        // The request is recorded before any dialog appears, so the rationale's OK button and
        // onRequestPermissionsResult know which sound type and track to save; every path that ends
        // the request resets both fields to -1.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = itemId;

        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without storage permission the save is deferred: either a rationale dialog or the system
        // prompt appears, and onRequestPermissionsResult performs the save using
        // permissionTrackIndex.
        if (!hasPermission) {
            // Should we show an explanation?
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_NEGATIVE: {
                                // Cancelled
                                Podcast38399.this.permissionRequestCode = -1;
                                Podcast38399.this.permissionTrackIndex = -1;
                                break;
                            }
                            // The stored request code doubles as the permission request code, so
                            // cases 1 to 3 in onRequestPermissionsResult map back to the sound
                            // type.
                            case Dialog.BUTTON_POSITIVE: {
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Podcast38399.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Podcast38399.this.permissionRequestCode);
                                break;
                            }
                            // Any button other than OK or Cancel is treated as a cancel and clears
                            // the pending request.
                            default: {
                                // Cancelled
                                Podcast38399.this.permissionRequestCode = -1;
                                Podcast38399.this.permissionTrackIndex = -1;
                                break;
                            }
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast38399.this.permissionRequestCode = -1;
                        Podcast38399.this.permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        actionListener, cancelListener);


            } else {
                // requestCode is passed as the permission request code here as well, for the same
                // mapping in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Can write to shared storage now.
            switch (requestCode) {
                // Codes 1, 2 and 3 pick the ringtone, notification and alarm types; any other code
                // saves nothing but is still cleared below.
                case 1: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            // Request handled -- clear pending request
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Show alert with the message and listeners provided.
     *
     * @param alertString     Body of alert message.
     * @param actionListener  Listener for action.
     * @param cancelListener  Listener for cancel event.
     */
    private void showPermissionDialog(String alertString, DialogInterface.OnClickListener actionListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on the button id; the cancel
        // listener covers a back press or an outside tap, which reaches neither button.
        new AlertDialog.Builder(this).setMessage(alertString)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Load playlist.
     *
     * @param maxPlaylistAgeMillis Maximum acceptable age, in milliseconds, of
     *                             a saved playlist.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        // The request is asynchronous: the manager answers with a local broadcast that
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.callara.Podcast38399.PlaylistManager.action.LOAD", null,
                this, Podcast38399_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * Return whether or not argument differs from last query that failed.
     *
     * @param queryString Query to check.
     * @return True if argument is not null and it differs from the last failed query; false
     * otherwise.
     */
    private boolean isDifferentFromLastFailed(String queryString) {
        // Example: with lastFailedUrl null, the query "x" gives true; a query equal to
        // lastFailedUrl gives false; a null query always gives false.
        boolean result = queryString != null && !queryString.equals(this.lastFailedUrl);
        return result;
    }

    /**
     * Show alert with track info.
     *
     * @param trackItem      Audio item for which info is being retrieved.
     * @param retrievedStats Live stream stats for the item, if any.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo retrievedStats) {
        // Clear task and track objects
        this.trackInfoTask = null;
        // Cleared first so onSaveInstanceState stops recording a lookup in flight once its result
        // has arrived.
        this.trackInfoItem = null;

        // Show dialog using the ready-made title and message
        final Podcast38399 activity = this;
        // The post keeps all dialog work on the UI thread whichever thread the caller runs on.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // gets a newly built one and its preparation runs again.
                    activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // The platform line separator joins the title and stats lines.
                    String crlf = System.getProperty("line.separator");

                    // Format live stream metadata
                    String metaDescription = "";
                    // StreamInfo.empty() is compared by identity; it is the value passed after a
                    // repeated failure, and with it only the item's own title is shown.
                    if (retrievedStats != null && retrievedStats != StreamInfo.empty()) {
                        if (retrievedStats.getSongTitle().length() > 0) {
                            activity.trackInfoTitle = trackItem.title + crlf + crlf + retrievedStats.getSongTitle();
                        } else {
                            activity.trackInfoTitle = trackItem.title;
                        }
                        StringBuilder descBuilder = new StringBuilder();
                        // A non-zero status counts as online. Each stats line ends with a
                        // separator except the bitrate, which closes the text.
                        if (retrievedStats.status != 0) {
                            descBuilder.append(getString(R.string.metadata_status_online));
                        } else {
                            descBuilder.append(getString(R.string.metadata_status_offline));
                        }
                        descBuilder.append(crlf);
                        descBuilder.append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(retrievedStats.currentListeners),
                                        Integer.valueOf(retrievedStats.uniqueListeners)))
                                .append(crlf);
                        descBuilder.append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(retrievedStats.peakListeners)))
                                .append(crlf);
                        descBuilder.append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(retrievedStats.maxListeners)))
                                .append(crlf);
                        descBuilder.append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(retrievedStats.bitrate)));
                        metaDescription = descBuilder.toString();
                    } else {
                        activity.trackInfoTitle = trackItem.title;
                    }

                    // Fill in live stream metadata
                    activity.trackInfoShoutcast = metaDescription;

                    // Clear audio item info
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = trackItem.description;

                    // Start the track info dialog at the top
                    activity.trackInfoScrollY = 0;

                    // Show prepared alert that the user can dismiss
                    activity.showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog for DIALOG_TRACK_INFO, which reads the
                    // fields set just above; artist, album and year are empty here, so those
                    // sections are hidden.
                    activity.showDialog(DIALOG_TRACK_INFO);

                    activity.isDifferentFromLastFailed(trackItem.uri);
                }
            });
        }
    }

    /**
     * Analytics event name for this activity type.
     */
    private static String getAnalyticsEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Set status text to the text provided.
     *
     * @param text Status text
     */
    private void setStatusText(String text) {
        // The text is stored even when the view cannot be found, so onSaveInstanceState still
        // keeps it.
        this.statusText = text;

        // Update text in view
        if (this.trackTitleView == null) {
            // The view is looked up lazily and cached; onStop and playTrackAt null the cache so
            // the next call finds it again.
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Set position in the current time display.
     */
    private void setCurrentTime(String newTime) {
        // Looked up once and kept; the same view is what the blink callback shows and hides.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(newTime);
        }
    }

    /**
     * Ask the user to grant Write Settings permission, opening this app's Write Settings screen
     * when confirmed.
     *
     * @param requestCode Type of sound (ringtone, notification, alarm) being saved.
     * @param itemId      Index of audio item to be saved.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int itemId) {
        // Recorded so onActivityResult can retry handlePermissionAndSet once the user returns from
        // the settings screen.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_NEGATIVE: {
                                // Cancelled
                                Podcast38399.this.permissionRequestCode = -1;
                                Podcast38399.this.permissionTrackIndex = -1;
                                break;
                            }
                            case Dialog.BUTTON_POSITIVE: {
                                // Open this app's Write Settings page
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the Write Settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.callara"));
                                // The outcome arrives in onActivityResult under this request code,
                                // where canWriteSettings is checked again instead of relying on
                                // resultCode.
                                startActivityForResult(intent, ANDROMO_REQUEST_CODE_SETTINGS_WRITE);
                                break;
                            }
                            default: {
                                // Cancelled
                                Podcast38399.this.permissionRequestCode = -1;
                                Podcast38399.this.permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
				new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled
                        Podcast38399.this.permissionRequestCode = -1;
                        Podcast38399.this.permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Save the given track as a ringtone, notification sound or alarm sound.
     *
     * @param trackIndex   Index of the track.
     * @param ringtoneType RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // telephony for ringtones. Each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs a phone radio.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The copy and registration happen in SetRingtoneService, which gets the item,
                    // the playlist folder and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Localized name of a RingtoneManager type.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        // Alarm is tested first; ringtone and notification go through the switch, and any other
        // type throws IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and playback state are written on every pause, so restoreListPosition sees
        // the last scroll position when the list is next rebuilt.
        saveListState();

        // Cleared here; set again when the instance is retained for a configuration change
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is fetched again on return from the background: status
        // EXPANDED starts a new expansion, SAVED reloads the file with the 24-hour limit, and any
        // other status does nothing.
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38399_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change, which happens after onPause has already cleared it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running track info lookup is cancelled and dropped together with its item before the
        // activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 is treated as no color, so the previous toolbarColor stays.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    // -----------------------
    // UI operations
    // -----------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If track info is being retrieved, make note of the playlist item.
        if (this.trackInfoItem != null) {
            // Stored only while a lookup is running; onCreate treats its presence as track info
            // having been active.
            outState.putParcelable(GETTING_TRACK_INFO, this.trackInfoItem);
        }

        // Note the last failed query in order to avoid repeated failed fetches.
        outState.putString(LAST_BAD_7DIGRAM_SET, this.lastFailedUrl);

        // Track info dialog state
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view; when the dialog is not
        // showing nothing is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        // Save track info dialog contents
        outState.putString(TRACK_INFO_DIALOG_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        // Refresh state
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

        // Main status text
        outState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get preferred playback mode
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Ensure that audio service is bound to this UI.
        if (!this.audioServiceConnected && !this.audioServiceBinding) {
            // The binding flag keeps a second bindService from being issued while the first
            // connection is still pending; onStop clears it together with audioServiceConnected.
            this.audioServiceBinding = true;

            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            // Player type 2 is the same value this activity assigns to audioService.playerType
            // everywhere else.
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Ensure that cache service is started and bound to this UI.
        if (!this.cacheServiceBound && !this.cacheStartRequested) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while this activity is bound.
            this.cacheStartRequested = true;

            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            int bindFlags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(intent, this.cacheConnection, bindFlags);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast38399_cache.dat");
        }

        // Register broadcast receiver for download status (i.e. from AudioCacheService).
        if (this.audioCacheReceiver == null) {
            // Each receiver is created only when null and onStop nulls it after unregistering, so
            // every onStart and onStop pair registers each receiver once.
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        // Register broadcast receiver for play status (i.e. from AudioService).
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register broadcast receiver for ringtone status (i.e. from SetRingtoneService).
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Register broadcast receiver for playlist status (i.e. from PlaylistManager).
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.Podcast38399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38399.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save current playlist
        if (this.playlistExpandable && !Podcast38399_PlaylistManager.isBusySaving(this)) {
            // Saving is skipped while the manager is already saving, so requests do not pile up;
            // savePlaylist publishes this.playlist as the manager's current playlist before the
            // request.
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            // Cancelled before the cache service is released, since the task works with that
            // service on its own thread.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Cancel audio service connection.
        if (this.audioServiceConnected) {
            unbindService(this.audioConnection);
            this.audioServiceConnected = false;
            this.audioServiceBinding = false;
        }

        // Unwire cache sync data
        PlaylistAdapter adapter = (PlaylistAdapter) this.episodeList.getAdapter();
        // The adapter drops its cache reference before the service reference is cleared below.
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // Cancel cache service connection.
        AudioCacheService.saveCache(this, this.audioCacheService);
        // The cache was just saved while audioCacheService still referred to the service. Only a
        // bound connection is unbound, and cacheStartRequested is reset so the next onStart starts
        // and binds the service again.
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheStartRequested = false;
            this.audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clear track / progress bar
        this.trackTitleView = null;
        // trackTitleView is looked up again by setStatusText; with progressBar null, position
        // updates from broadcasts and progressRunnable are ignored.
        this.progressBar = null;

        // Stop refresh animation, if any
        stopRefreshAnimation();
    }

    // -----------------------
    // Menu operations
    // -----------------------

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play current selection
                if (this.audioService != null) {
                    // The service gets this playlist before the play action, so the index sent
                    // refers to it; with no playlist the index defaults to 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;

                    Intent intent = new Intent(
                            this.audioService.getPlayAction(), null,
                            this,
                            this.audioService.getClass());
                    intent.putExtra("com.callara.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String eventValue = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getPauseAction(), null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop playing current selection
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getStopAction(), null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, previous and next go through the service;
                // otherwise only the displayed playlist position moves and the rows are rebound,
                // with no sound.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            this.audioService.getPrevAction(), null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                } else {
                    // Just change playlist position
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Skip to next track
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(
                            this.audioService.getNextAction(), null,
                            this,
                            this.audioService.getClass());
                    startService(intent);
                } else {
                    // Just change playlist position
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The new shuffle mode is computed but not applied.
                Playlist.ShuffleMode newShuffleMode;
                String newModeStatus;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    newModeStatus = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    newModeStatus = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The cycle moves on from the playlist's current repeat mode.
                Playlist.RepeatMode currentMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when the user picks a context menu option.
     *
     * @param item Selected menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get index from menu item
        int itemId = item.getItemId();
        // populateContextMenu adds every item as menu.add(group, trackIndex, 0, title), so the
        // item id is the track index and the group id is the action; -1 is not a track index.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Process selection
        int groupId = item.getGroupId();
        Intent intent = null;

        // Group ids match the ones populateContextMenu uses: 4 shares, 11 to 19 are playback and
        // cache actions, and 1 to 3 and 6 are handled here as well.
        switch (groupId) {
            case 1: // Save as ringtone.
            {
                // Each save type first needs Write Settings; when that is already granted,
                // handlePermissionAndSet goes on to storage permission and the save, and otherwise
                // the user is sent to the settings screen.
                if (this.ringtonePermissionPending) {
                    if (canWriteSettings()) {
                        handlePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            }
            case 2: // Save as notification sound.
            {
                if (this.notificationPermissionPending) {
                    if (canWriteSettings()) {
                        handlePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            }
            case 3: // Save as alarm sound.
            {
                if (this.alarmPermissionPending) {
                    if (canWriteSettings()) {
                        handlePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // Share track, if sharing enabled
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        // A null item shows an error toast and no share sheet opens, since intent
                        // stays null.
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackInfo = describeTrack(audioItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        ResourceLookup.getName(this, this.themeId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // If track info has been set, launch activity to send info.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: // Show track info.
            {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is parked in trackInfoItem; onPrepareDialog for the progress
                        // dialog reads it and starts the lookup.
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case 11: // Download & play.
            {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Only remote items that are not live streams can be downloaded; anything else
                    // does nothing.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Pending intent which the downloader uses to start the track
                        // when the download completes.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = createPlayPendingIntent(this, this.playlist,
                                itemId, audioItem.title, requestCode);
                        if (autoplayIntent != null) {
                            // With a bound cache service the request is a direct call; otherwise
                            // the same request travels as a DOWNLOAD intent that also starts the
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri,
                                        false, true, autoplayIntent);
                            } else {
                                intent = new Intent(
                                        "com.callara.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            String eventName = getAnalyticsEventName();
                            String eventValue = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: // Download.
            {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: // Cancel in-progress download.
            {
                // Cancelling needs the bound service; unlike download and delete there is no
                // intent path.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14: // Stream.
            case 15: // Play.
            {
                // Stream and play both go through playTrackAt, which resumes at the track's cached
                // position when the cache service has one.
                playTrackAt(itemId);
                String eventName = getAnalyticsEventName();
                String eventValue = getActivityTitleForAnalytics();
                break;
            }
            case 16: // Pause.
            {
                // Pause and stop act only when the item is the current index of the playlist the
                // service holds, so a menu opened on another track does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    intent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: // Stop.
            {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: // Rewind.
            {
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId);
                    boolean saved = false;
                    // Rewinding the current track seeks the player to 0 and clears its cached
                    // position; for any other track only the cached position is reset, which needs
                    // the cache service. Rows are rebound only when something was reset.
                    if (isCurrentTrack) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        // Reset saved position in cache
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setLevel(this.playlist.getUri(itemId), 0);
                        }
                        saved = true;
                    } else if (this.audioCacheService != null) {
                        // Reset saved position of other track in cache
                        this.audioCacheService.setLevel(this.playlist.getUri(itemId), 0);
                        saved = true;
                    }
                    if (saved) {
                        RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // Delete download.
            {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The result comes back as a DELETED broadcast, which shows a toast when
                        // the URI belongs to this playlist.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.callara.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.callara.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event, even when its checks made it do nothing.
        return true;
    }

    /**
     * Add the context menu options that apply to the track at the given index.
     *
     * @param menu Context menu to populate.
     * @param id   Index of the track.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int id) {
        // Nothing is added for a missing playlist or an invalid index; without a bound cache
        // service only the share item can appear.
        if (this.playlist != null && this.playlist.isValidIndex(id)) {
            AudioItem audioItem = this.playlist.getItem(id);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Remote tracks that are not yet downloaded get download, cancel and stream items;
            // every other track gets play and delete items.
            if (this.audioCacheService != null) {
                // Remote tracks that are not downloaded
                if (audioItem != null && audioItem.isRemote()
                        && !audioItem.isLocalFile()
                        && !this.audioCacheService.isDownloaded(audioItem.uri)) {
                    // The download items depend on the static downloadAndPlayEnabled flag.
                    if (downloadAndPlayEnabled) {

                        // Check whether we are currently allowed to download
                        String trackUri = audioItem.uri;
                        boolean downloadAllowed = true;
                        if (this.audioCacheService != null) {
                            CacheItem.CacheState cacheState = this.audioCacheService.getStatus(trackUri);
                            // A track already queued, downloading, downloaded or playing gets no
                            // download items. Example: state DOWNLOADING hides both, while the
                            // cancel item is added below.
                            if (cacheState == CacheItem.CacheState.QUEUED
                                    || cacheState == CacheItem.CacheState.DOWNLOADING
                                    || cacheState == CacheItem.CacheState.DOWNLOADED
                                    || cacheState == CacheItem.CacheState.PLAYING) {
                                downloadAllowed = false;
                            }
                        }
                        if (downloadAllowed) {

                            // Offer "Download & play" unless the track is streaming
                            boolean isCacheMode = true;
                            if (this.audioCacheService != null) {
                                CacheItem.CacheState cacheState = this.audioCacheService.getStatus(audioItem.uri);
                                // Download and play is left out while the track is streaming; the
                                // plain Download item is still added.
                                if (cacheState == CacheItem.CacheState.STREAMING
                                ) {
                                    isCacheMode = false;
                                }
                            }
                            if (isCacheMode) {
                                menu.add(11, id, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            // Add a "Download track" option as well
                            menu.add(12, id, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // See if we need to add a "Stop downloading" option.
                    String trackUri = audioItem.uri;
                    boolean isDownloading = (this.audioCacheService != null &&
                            this.audioCacheService.getStatus(trackUri) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // See if we need to add a "Stream track" option.
                    boolean isStreamMode = true;
                    if (this.audioCacheService != null) {
                        CacheItem.CacheState cacheState = this.audioCacheService.getStatus(trackUri);
                        // Stream is offered unless the track is streaming, downloading, downloaded
                        // or playing, so QUEUED and PAUSED tracks can still be streamed.
                        if (cacheState == CacheItem.CacheState.STREAMING
                                || cacheState == CacheItem.CacheState.DOWNLOADING
                                || cacheState == CacheItem.CacheState.DOWNLOADED
                                || cacheState == CacheItem.CacheState.PLAYING) {
                            isStreamMode = false;
                        }
                    }
                    if (isStreamMode) {
                        menu.add(14, id, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind apply to the current track of the playing playlist.
                    boolean canPause = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                    // Stop and rewind use the same test as pause: the service holds this playlist
                    // with this track current.
                    boolean canStop = canPause;
                    boolean canRewind = canStop;

                    if (canPause && this.audioService.isPlaying()) {
                        menu.add(16, id, 0, R.string.audio_context_menu_pause);
                    }
                    // For the active track, rewind needs the player past position 0; for other
                    // tracks it needs a cached position above 0.
                    if (canStop && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, id, 0, R.string.audio_context_menu_stop);
                        if (canRewind && this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (this.audioCacheService.getPosition(audioItem.uri) > 0) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Play/pause/stop/rewind for other tracks.

                    // Pause, stop and rewind apply to the current track of the playing playlist.
                    boolean canPause = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id);
                    boolean canRewind = canPause;

                    // Add appropriate play/pause/stop options based on current play state.
                    boolean trackInPlaylist = canPause;
                    // The state comes from the playlist's playbackState, which
                    // updateServicePlaylist copies from the service, not from the service itself.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    boolean trackIsPlaying = state == AudioService.PlaybackState.Playing;
                    boolean addPlay = true;
                    // Play is always offered for a track that is not current; for the current
                    // track only when it is not playing. Example: a current track that is
                    // Preparing gets Play, Pause and Stop.
                    if (trackInPlaylist) {
                        addPlay = !trackIsPlaying;
                    }
                    if (addPlay) {
                        menu.add(15, id, 0, R.string.audio_context_menu_play);
                    }
                    if (trackInPlaylist) {
                        boolean trackIsStopped = state == AudioService.PlaybackState.Stopped;
                        if (trackIsPlaying ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, id, 0, R.string.audio_context_menu_pause);
                        }
                        if (!trackIsStopped) {
                            menu.add(17, id, 0, R.string.audio_context_menu_stop);
                        }
                        if (canRewind && this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (this.audioCacheService.getPosition(audioItem.uri) > 0) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // See whether a "Delete" option is warranted
                    if (audioItem != null) {
                        // Delete appears only for tracks the cache reports as downloaded.
                        boolean trackCanBeDeleted = this.audioCacheService.isDownloaded(audioItem.uri);
                        if (trackCanBeDeleted) {
                            menu.add(19, id, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            // Add a "share" option, if sharing is enabled.
            if (this.shareEnabled) {
                // Share is added for every valid track, even without a cache service.
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show "go to current track" only while this playlist has a current track in the service
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            // Visible only when the service holds this playlist and the playlist has a current
            // index.
            boolean audioServiceIsPlaying = false;
            if (this.playlist != null && this.audioService != null) {
                audioServiceIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int playlistIndex = this.playlist.getCurrentIndex();
                audioServiceIsPlaying = audioServiceIsPlaying && playlistIndex != -1;
            }
            gotoCurrentTrackItem.setVisible(audioServiceIsPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When shown, share is forced into the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show refresh button only when the playlist can be refreshed
        if (!this.needRefreshAction) {
            // refreshMenuItem is nulled so startRefreshAnimation and stopRefreshAnimation only
            // record state.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        } else {
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            this.refreshMenuItem = refreshItem;
            // A refresh that began before the menu existed starts its spinner now;
            // startRefreshAnimation then clears refreshAnimating.
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Open current track
                boolean playlistIsPlaying = false;
                int savedTrack = -1;
                // Same test as the menu visibility check. The episode screen gets the index in the
                // intent and reads the playlist from the manager's static current playlist.
                if (this.playlist != null && this.audioService != null) {
                    playlistIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    savedTrack = this.playlist.getCurrentIndex();
                }
                if (playlistIsPlaying && savedTrack != -1) {
                    Intent intent = new Intent(this, Podcast38399_Episode.class);
                    // CLEAR_TOP reuses an episode screen already on the back stack instead of
                    // stacking another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", savedTrack);
                    Podcast38399_PlaylistManager.setCurrentPlaylist(this.playlist);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh: {
                // Save list state and expand playlist
                saveListState();
                // The scroll position was just saved, so refreshList can restore it once
                // PLAYLIST_EXPANDED brings the new list.
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String eventValue = getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Menu repeat choices apply without a toast, since status is null, and report the
                // item as unhandled when no playlist exists.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }

            case R.id.stop: {
                // Stop playlist (if playing)
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.share: {
                // Prepare track info
                String trackInfo = "";

                // Share text prefers the service's now-playing text plus the item's URI, then the
                // playlist's current item, and if still empty a line built from
                // ResourceLookup.getName for themeId.
                if (this.audioService != null && this.audioService.hasActiveTrack()) {
                    String currentTrackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to,
                                currentTrackTitle);
                    }
                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentAudioItem.uri;
                    }
                } else if (this.playlist != null
                        && this.playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(this.playlist.getCurrentItem());
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            ResourceLookup.getName(this, this.themeId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                break;
            }

            default:
                result = false;
                break;
        }
        // Handled ids return true without calling the base class; unhandled ones fall back to it.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones handlePermissionAndSet passes; a denial or an empty result
        // from a cancelled prompt saves nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending fields are cleared for every code, including the ones passed to the base
        // class.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    // -----------------------
    // Dialog operations
    // -----------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, which onPrepareDialog and
                // onSaveInstanceState check.
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Podcast38399.this.showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast38399.this.showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, actionListener)
                        .setOnCancelListener(cancelListener)
                        .create();

                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Progress dialog displayed while track info is being retrieved.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog;
                // with no task running, the cancel only dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Podcast38399.this.trackInfoTask != null) {
                            Podcast38399.this.trackInfoTask.cancel(true);
                            Podcast38399.this.trackInfoTask = null;
                            Podcast38399.this.trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section below is shown only when its text is non-empty, and its heading,
            // divider and text hide together, so one layout serves tracks with and without
            // metadata.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // Update current track info
                View currentLayout = this.trackInfoView;
                View view = null;
                TextView txtInfo = null;

                // Set title
                txtInfo = (TextView) currentLayout.findViewById(R.id.title_text);
                if (txtInfo != null) {
                    String trackInfoTitle = null;
                    // A null or empty title falls back to track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    } else {
                        trackInfoTitle = getString(R.string.track_has_no_title);
                    }
                    txtInfo.setText(trackInfoTitle);
                }

                // Set artist, if any
                view = currentLayout.findViewById(R.id.artist_heading);
                View viewLine = currentLayout.findViewById(R.id.artist_line);
                txtInfo = (TextView) currentLayout.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (txtInfo != null) {
                        txtInfo.setText(this.trackInfoArtist);
                        txtInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (txtInfo != null) {
                        txtInfo.setVisibility(View.GONE);
                    }
                }

                // Set album, if any
                view = currentLayout.findViewById(R.id.album_heading);
                viewLine = currentLayout.findViewById(R.id.album_line);
                txtInfo = (TextView) currentLayout.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (txtInfo != null) {
                        txtInfo.setText(this.trackInfoAlbum);
                        txtInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (txtInfo != null) {
                        txtInfo.setVisibility(View.GONE);
                    }
                }

                // Set year, if any
                view = currentLayout.findViewById(R.id.year_heading);
                viewLine = currentLayout.findViewById(R.id.year_line);
                txtInfo = (TextView) currentLayout.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (txtInfo != null) {
                        txtInfo.setText(this.trackInfoYear);
                        txtInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (txtInfo != null) {
                        txtInfo.setVisibility(View.GONE);
                    }
                }

                // Set stream info, if any
                view = currentLayout.findViewById(R.id.shoutcast_heading);
                viewLine = currentLayout.findViewById(R.id.shoutcast_line);
                txtInfo = (TextView) currentLayout.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (txtInfo != null) {
                        txtInfo.setText(this.trackInfoShoutcast);
                        txtInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (txtInfo != null) {
                        txtInfo.setVisibility(View.GONE);
                    }
                }

                // Set description, if any
                view = currentLayout.findViewById(R.id.description_heading);
                viewLine = currentLayout.findViewById(R.id.description_line);
                txtInfo = (TextView) currentLayout.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (txtInfo != null) {
                        txtInfo.setText(this.trackInfoDescription);
                        txtInfo.setVisibility(View.VISIBLE);

                        // Scroll to the saved position once the scroll view is laid out
                        final ScrollView scrollView = (ScrollView) currentLayout.findViewById(R.id.scrollview);
                        // The scroll is posted because the ScrollView has no content height until
                        // layout; trackInfoScrollY is read when the post runs, and it is only
                        // restored when a description exists.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast38399.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (txtInfo != null) {
                        txtInfo.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Preparing the progress dialog is what starts the lookup; the context menu's info
            // action calls showDialog for it after parking the item.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                boolean liveStream = audioItem.type.isLiveStream();
                // Live streams are queried for stream stats through Downloader; asset tracks use
                // AssetInfoTask and other tracks StreamInfoTask. Every path ends by removing the
                // progress dialog.
                if (liveStream) {
                    // Live stream: query unless it is the one that failed last.
                    if (isDifferentFromLastFailed(audioItem.uri)) {
                        this.trackInfoItem = audioItem;

                        Downloader.DownloadListener listener =
                                new Downloader.DownloadListener() {
                                    @Override
                                    public void onError(String queryString, int errorCode) {
                                        // A failed query is remembered, so the same stream URI is
                                        // not queried again.
                                        Podcast38399.this.lastFailedUrl = queryString;
                                    }

                                    @Override
                                    public void onStreamInfo(StreamInfo streamStats) {
                                        showTrackInfo(audioItem, streamStats);
                                    }
                                };
                        Downloader streamInfoTask = new Downloader(listener);
                        this.trackInfoTask = streamInfoTask;
                        // trackInfoTask is set before execute so the progress dialog's cancel
                        // listener and onDestroy can stop the query.
                        streamInfoTask.execute(audioItem.uri);
                        return;
                    }
                    // Query matches the one that failed last -- show basic info only.
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                // Not a live stream: retrieve metadata in background thread.
                this.trackInfoItem = audioItem;

                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo assetInfo) {
                        // The task fields are cleared before posting; artist, album and year fall
                        // back to empty strings when no info was read, which hides those sections.
                        Podcast38399.this.trackInfoTask = null;
                        Podcast38399.this.trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = assetInfo != null ? assetInfo.artist : "";
                                    trackInfoAlbum = assetInfo != null ? assetInfo.album : "";
                                    trackInfoYear = assetInfo != null ? assetInfo.year : "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the app's assets with the playlist folder as
                // prefix. Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String trackUri = audioItem.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            trackUri = folder + "/" + trackUri;
                        }
                        // openFd throws for a missing or compressed asset; the catch clears the
                        // lookup, removes the progress dialog and shows describeTrack's text as a
                        // toast.
                        AssetFileDescriptor assetFd = getAssets().openFd(trackUri);
                        assetInfoTask.execute(assetFd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (uiHandler != null) {
                            final AudioItem finalAudioItem = audioItem;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    String trackInfoText = describeTrack(finalAudioItem);
                                    Toast.makeText(Podcast38399.this, trackInfoText, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read by URI as a remote
                // file.
                StreamInfoTask remoteInfoTask = new StreamInfoTask(listener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(audioItem.uri);
                return;
            }
            // With no item there is nothing to look up, so the progress dialog is removed through
            // a post.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Invalid track -- just close the progress dialog
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    // -----------------------
    // Runnables
    // -----------------------

    /**
     * Updates the UI based on the current audio service playback position.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Is the audio service connected?
            if (Podcast38399.this.audioService != null) {
                // Is the progress bar still available? If so, update the position counter.
                if (Podcast38399.this.progressBar != null) {
                    int position = Podcast38399.this.audioService.getCurrentPosition();
                    // -1 means no position: the bar is set to -1 and the label reads 0:00.
                    if (position != -1) {
                        Podcast38399.this.progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));

                    } else {
                        Podcast38399.this.progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Update again in a second while playing
                    if (Podcast38399.this.audioService.isPlaying()) {
                        // Reposts itself every 1000 ms only while playing; once paused or stopped
                        // the chain ends until something posts it again.
                        Podcast38399.this.progressBar.postDelayed(this, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Callback that toggles the visibility of the current time display.
     */
    private BlinkTimer blinkCallback = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Podcast38399.this.currentTimeView != null) {
                // The current value is applied and then flipped, so runs alternate: the first run,
                // with blinkVisible false, hides the time and the second shows it.
                if (Podcast38399.this.blinkVisible) {
                    Podcast38399.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast38399.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast38399.this.blinkVisible = !Podcast38399.this.blinkVisible;
            }
        }
    });

    // -----------------------
    // Service connections
    // -----------------------

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Perform service binding logic when audio service is bound.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object out of the binder; audioServiceConnected is set even when
            // that yields null.
            Podcast38399.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast38399.this.audioServiceConnected = true;
            if (Podcast38399.this.playlist != null && Podcast38399.this.audioService != null) {
                // Check to see if the audio service has a playlist.
                Playlist servicePlaylist = Podcast38399.this.audioService.getPlaylist();
                // A service with a non-empty playlist keeps it: if it is the same playlist, this
                // screen adopts the service's copy with its index and state; a different one is
                // left playing. An empty or missing playlist is replaced by this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy if it is the same playlist.
                    if (Podcast38399.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast38399.this.playlist = servicePlaylist;
                        Podcast38399.this.audioService.playerType = 2;
                        Podcast38399.this.audioService.setActive(true);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast38399.this.episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the service this playlist.
                    Podcast38399.this.audioService.setPlaylist(Podcast38399.this.playlist);
                    Podcast38399.this.audioService.playerType = 2;
                    Podcast38399.this.audioService.setActive(true);
                }
                // This sync runs with the audio service known, so player state is included.
                Podcast38399.this.startCacheSync();

                // Handle any pending play requests
                if (Podcast38399.this.autoPlayTrack >= 0) {
                    // A launch autoplay index wins over pendingAutoPlay and both are consumed
                    // here; all of this needs a playlist, so when it arrives later refreshList
                    // performs the autoplay instead.
                    playTrackAt(Podcast38399.this.autoPlayTrack);
                    Podcast38399.this.autoPlayTrack = -1;
                    Podcast38399.this.pendingAutoPlay = false;
                } else if (Podcast38399.this.pendingAutoPlay) {
                    playTrackAt(0);
                    Podcast38399.this.pendingAutoPlay = false;
                }
            }
            // Outside the null checks, so the go-to-current-track item updates whether or not a
            // playlist exists.
            supportInvalidateOptionsMenu();
        }

        /**
         * Stop binding when audio service is disconnected.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast38399.this.audioServiceConnected = false;
        }
    };

    /**
     * Connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Perform service binding logic when cache service is bound.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Podcast38399.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast38399.this.cacheServiceBound = true;

            // Load the shared cache index and this activity's cache index.
            Podcast38399.this.audioCacheService.setCurrentFile("audio_cache.dat");
            // The shared index becomes the current file and this activity's own index is
            // preloaded; a LOADED broadcast naming either file makes AudioCacheServiceReceiver
            // sync again.
            Podcast38399.this.audioCacheService.preloadFile("Podcast38399_cache.dat");

            if (Podcast38399.this.audioService != null && Podcast38399.this.playlist != null
                    && Podcast38399.this.playlist.isSamePlaylist(Podcast38399.this.audioService.getPlaylist())) {
                Podcast38399.this.audioService.setActive(true);
            }

            // Wire up cache data to adapter
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast38399.this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(Podcast38399.this.audioCacheService);
            }

            // This sync may run before the index files finish loading, which is why the LOADED
            // handling syncs once more.
            Podcast38399.this.startCacheSync();
        }

        /**
         * Stop binding when cache service is disconnected.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast38399.this.cacheServiceBound = false;

            // cacheSource is cleared together with the adapter's cache reference.
            Podcast38399.this.cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) Podcast38399.this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    private boolean canWriteSettings() {
        boolean result;
        int version = Build.VERSION.SDK_INT;
        // Before API 23 (M) there is no Write Settings permission gate, so writing counts as
        // allowed.
        if (version >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Start a new cache sync task.
     */
    private void startCacheSync() {
        // Each call stores a new task in cacheSyncTask; AsyncTask.execute runs tasks one after
        // another on the serial executor, so sync runs do not overlap.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, reports no telephony.
        boolean result = true;
        TelephonyManager telephony =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int type = telephony.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // A read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as not mounted.
        boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(state);
        return mediaAvailable;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ANDROMO_REQUEST_CODE_SETTINGS_WRITE: {
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    // Permission granted, if a setting operation is pending try again
                    if (Podcast38399.this.permissionRequestCode != -1 && Podcast38399.this.permissionTrackIndex != -1) {
                        // Retries only when both pending fields are still set; they are not kept
                        // in instance state, so a recreated activity drops the pending save.
                        handlePermissionAndSet(Podcast38399.this.permissionRequestCode, Podcast38399.this.permissionTrackIndex);
                    }
                } else {
                    // User did NOT allow permission
                    Podcast38399.this.permissionRequestCode = -1;
                    Podcast38399.this.permissionTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the audio service is using this activity's playlist. */
    private boolean isCurrentPlaylistPlaying() {
        boolean playlistPlaying = false;
        if (this.audioService != null && this.playlist != null) {
            // Checks only that the service holds the same playlist, not that audio is playing; a
            // paused or stopped service still counts.
            playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
        return playlistPlaying;
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track and
     * playback state when it is playing the same playlist.
     *
     * @param newPlaylist Playlist to hand over.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign newPlaylist to this.playlist first, so this compares the
                // service's playlist with the new one; an equal list skips the index carry-over.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    // A service holding a different playlist is left alone, and neither the index
                    // nor playbackState is copied.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when its item is the service's current
                    // item; otherwise the current item is searched in the new list by identity,
                    // then by URI. Example: the service's index is -1 but it plays item X, which
                    // is at index 3 in the new list, so the new list's index becomes 3.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Playback state is copied whenever the service has a playlist, including the
                // equal case.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service gets the new list even when it had none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Start playing selected track at the given index in the list.
     *
     * @param trackIndex Track to play.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            // The index is set even without a service, so a later play button press starts from
            // this selection.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.episodeList.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            // The adapter's item decides validity; an index the adapter cannot resolve plays
            // nothing.
            selectedItem = adapter.getItem(trackIndex);
        }

        // If selected track is valid, play it.
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);

            // Start the service playing the selected track, resuming at the cached position if any
            Intent audioIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                // Resumes at the cached position; a negative value means none and no seek is sent.
                // Example: a cached 90000 is sent as SEEK_TO 90000.
                int cachedPosition = this.audioCacheService.getPosition(selectedItem.uri);
                if (cachedPosition >= 0) {
                    audioIntent.putExtra("com.callara.extra.SEEK_TO", cachedPosition);
                }
            }
            startService(audioIntent);

            // Forces setStatusText to look up the title view again.
            this.trackTitleView = null;

            // Bind if service not already connected
            if (!this.audioServiceConnected) {
                // The play intent itself is reused for binding when there is no connection yet.
                this.audioServiceBinding = true;
                this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Perform repeat mode change.
     *
     * @param status Status string to display in popup toast, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (this.audioService != null) {
            // The mode goes to the service and the playlist, then is saved by enum name under
            // REPEAT_MODE in a private preferences file; commit writes synchronously on the UI
            // thread.
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Save repeat mode in shared preferences
        final SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            if (status != null && status.length() > 0) {
                // Report status change as popup
                if (this.toast == null) {
                    // One Toast is created and reused, so rapid taps replace its text instead of
                    // queuing popups.
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(status);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Current shuffle mode; always SEQUENTIAL.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Request a playlist "expand" operation from the track resource arrays.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast38399.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast38399_PlaylistManager.class);

        // An empty playlist with the fixed id and settings is published as the manager's current
        // playlist before the EXPAND request, which carries the resource ids of the files, titles,
        // descriptions and types arrays.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.id = "Podcast38399/podcast_playlist_64";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.callara.Podcast38399_Episode";
        Podcast38399_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38399_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38399_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38399_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38399_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The outcome arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both
        // stop this spinner.
        startService(intent);

        // Show progress while expanding
        startRefreshAnimation();
    }

    /**
     * Regenerate list from current playlist state.
     */
    private void refreshList() {
        // Sanity check: return if list view not bound yet.
        if (this.episodeList == null) {
            // episodeList is set in onCreate; before that there is no list to fill.
            return;
        }

        // The first call creates the adapter; later calls put the current playlist, and the cache
        // service when bound, into the existing adapter.
        if (this.episodeList.getAdapter() == null) {
            this.episodeList.setAdapter(
                    new PlaylistAdapter(this, this, this, this.playlist,
                            this.audioCacheService, R.layout.podcast_list_row_podcast38399));

        } else {
            // Update data contained in adapter
            PlaylistAdapter adapter = (PlaylistAdapter) this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheService(this.audioCacheService);
                }
            }
        }

        // Scroll list to saved position
        restoreListPosition();

        // If playlist needs to be autoplayed now, do it.
        if (this.playlist != null && this.audioService != null) {
            // Autoplay fires only when the service is stopped, or paused on another playlist, so
            // opening the screen never interrupts audio already playing; the request is consumed
            // either way.
            if (this.autoPlayTrack >= 0) {
                boolean audioServicePlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean serviceStopped = this.audioService.isStopped();
                if (serviceStopped || (this.audioService.isPaused() && !audioServicePlaylistPlaying)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.pendingAutoPlay = false;
            } else if (this.pendingAutoPlay) {
                boolean audioServicePlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean serviceStopped = this.audioService.isStopped();
                if (serviceStopped || (this.audioService.isPaused() && !audioServicePlaylistPlaying)) {
                    playTrackAt(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Restore saved list position.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt(RANKED_LIST_INDEX, RANKED_LIST_DEFAULT_INDEX);

            if (this.listLayoutManager != null) {
                this.listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save list state to activity preferences.
     */
    private void saveListState() {
        if (this.listLayoutManager != null) {
            // Only the first fully visible row is stored; -1, when no row is fully visible,
            // becomes 0.
            int listIndex = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // Note the current scroll position
                    editor.putInt(RANKED_LIST_INDEX, listIndex);

                    // Note the playback state and current track, if any
                    if (this.playlist != null) {
                        // The playback state is stored by enum name next to the current index.
                        editor.putString(PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }

                    // Save changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * Start the refresh progress indicator, or remember to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // Example: called from onCreate before the menu exists, refreshMenuItem is null, so
        // refreshAnimating becomes true and onCreateOptionsMenu starts the spinner later.
        boolean needStartIndicator = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            needStartIndicator = false;
        }

        this.refreshAnimating = needStartIndicator;
    }

    /**
     * Stop the refresh progress indicator.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not restart the
        // spinner.
        this.refreshAnimating = false;
    }

    /**
     * Save playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast38399.PlaylistManager.action.SAVE", null,
                this, Podcast38399_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from its static current slot, so it is set just before
        // the SAVE request; onEpisodeClick and go-to-current-track fill the same slot.
        Podcast38399_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onEpisodeClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38399_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the manager's static slot, so it is published
        // before the launch.
        Podcast38399_PlaylistManager.setCurrentPlaylist(this.playlist);

        // The launch is handed to AdLoader.showInterstitial wrapped in an ActivityLauncher, rather
        // than startActivity being called here.
        AdLoader.showInterstitial(this,
                new ActivityLauncher(this, intent));
    }
}
