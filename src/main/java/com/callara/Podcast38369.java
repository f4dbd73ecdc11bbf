/*
 * Shows a podcast's episodes in a list and drives playback and downloads through two bound
 * services: an audio player service and an audio cache service. The playlist is either built at
 * once from resource arrays or loaded or expanded by a playlist manager service. The manager
 * reports back through local broadcasts, and the result is handed over in a static shared-playlist
 * slot. onStart binds both services and registers four local broadcast receivers, and onStop saves
 * state, cancels the cache refresh task, unbinds and unregisters, so the receivers and service
 * references live only between those two calls. Context-menu entries carry an action code as group
 * id and the episode index as item id, and onContextItemSelected dispatches on that pair. Setting
 * a ringtone runs a permission chain (write settings, then storage) that keeps its target in two
 * pending fields across the system callbacks.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, episode-click and context-menu listener, so the playlist adapter
 * created in refreshEpisodeList calls back into onEpisodeClick and populateContextMenu here; all
 * shared state sits in the fields declared after the lifecycle methods.
 */
public class Podcast38369 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Receives the seven cache-service actions registered in onStart and lives only until onStop
     * unregisters it; every branch runs on the main thread and only redraws the list, starts a
     * refresh task or shows a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            android.support.v7.widget.RecyclerView.Adapter adapter;
            String value;
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                value = intent.getStringExtra("com.callara.extra.FROM_URI");
                // A missing or empty source uri, or no playlist yet, leaves the broadcast without
                // effect.
                if (!(value == null || value.length() <= 0 || playlist == null)) {
                    playlist.indexOfUri(value);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                value = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (!(value == null || value.length() <= 0 || playlist == null)) {
                    // indexOfUri returns -1 when the deleted file belongs to some other playlist,
                    // so the toast appears only for this podcast's episodes.
                    if (playlist.indexOfUri(value) != -1) {
                        Toast.makeText(Podcast38369.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                value = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two cache files that onStart and cacheConnection select with
                // setCurrentFile and preloadFile trigger a refresh; a LOADED broadcast for any
                // other file name is ignored.
                if (value != null && (value.equals("audio_cache.dat") || value.equals("Podcast38369_cache.dat"))) {
                    // The field holds the latest refresh task, which is the one onStop cancels.
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute(new Void[0]);
                    }
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else {
                if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                    // An empty or absent error message produces no toast.
                    value = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (value != null && value.length() > 0) {
                        Toast.makeText(Podcast38369.this, value, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        /**
         * Runs off the main thread and returns an autoboxed boolean that tells onPostExecute
         * whether any cache entry was changed. With the audio service bound it also corrects
         * playing, streaming and paused states; without it only the downloaded flags are checked
         * against the files.
         */
        @Override
        protected final Object doInBackground(Object... args) {
            // Copies of the playlist and cache-service fields are taken once, so the loops keep
            // working on the same objects even if onStop clears the activity fields meanwhile.
            Playlist playlist = Podcast38369.this.playlist;
            AudioCacheService audioCacheService = Podcast38369.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                String uri;
                CacheItem item;
                // Storage availability is read once for the whole pass; when it is false every
                // keepFlag check below fails, so each downloaded entry loses its flag and each
                // DOWNLOADED entry drops to NONE.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();

                // Queued entries are handed back to the cache service for download only when this
                // is true.
                boolean downloadQueued = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service is playing some other playlist, curItem becomes the
                    // placeholder from AudioItem.empty(), and the later state corrections treat
                    // this playlist as not playing.
                    boolean matchingService = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean changed = false;
                    AudioItem curItem = matchingService ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistCount = playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        // Checked on every item so that cancel(true) from onStop or a newer task
                        // ends the loop early; a cancelled task never reaches onPostExecute, so a
                        // partial result is not applied.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if ((audioItem != null)) {
                            uri = audioItem.uri;
                            boolean currentSame = audioItem.isSameAs(curItem);
                            if (audioCacheService.containsEntry(uri)) {
                                item = audioCacheService.getItem(uri);
                                // A flagged download is kept only if storage is available and its
                                // file still exists. Example: fileName "ep1.mp3" was removed from
                                // disk, so setFlag(uri, false) clears the flag and changed becomes
                                // true.
                                if (item.downloaded) {
                                    boolean keepFlag = storageAvailable && (audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());
                                    if (!keepFlag) {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean autoFlag = storageAvailable && (audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());
                                    if (autoFlag) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the CacheItem object fetched at the top
                                // of this entry.
                                CacheItem.CacheState iState = item.state;
                                if (downloadQueued && iState == CacheItem.CacheState.QUEUED) {
                                    // Only remote, non-live items are re-queued; a live stream
                                    // cannot be cached as a file.
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            audioCacheService.download(audioItem.uri, false);
                                        }
                                    }
                                } else if (iState == CacheItem.CacheState.PLAYING || iState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is reset to STOPPED,
                                    // for example after the service moved on to another track.
                                    boolean fixStuckState = !matchingService || !currentSame;
                                    if (fixStuckState) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item takes its state from the live player:
                            // playing gives STREAMING or PLAYING, paused gives PAUSED, and a
                            // stopped player leaves the entry as it is. This runs whether or not
                            // the uri had a cache entry.
                            if (matchingService && currentSame) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    return changed;
                }

                // Second pass, used when the audio service is not bound: it repeats only the
                // file-flag checks of the first loop, in the opposite branch order.
                boolean changed = false;

                int playlistCount = playlist.size();
                for (int j = 0; j < playlistCount; ++j) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem thisItem = playlist.getItem(j);
                    if (thisItem != null) {
                        String audioRef = thisItem.uri;
                        if (audioCacheService.containsEntry(audioRef)) {
                            item = audioCacheService.getItem(audioRef);
                            if (!item.downloaded) {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean autoFlag = storageAvailable && (audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());

                                    if (autoFlag) {
                                        audioCacheService.setFlag(audioRef, true);
                                    } else {
                                        audioCacheService.setStatus(audioRef, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            } else {
                                boolean keepFlag = storageAvailable && (audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());
                                if (!keepFlag) {
                                    audioCacheService.setFlag(audioRef, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                return changed;
            }

            if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return false;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns only boolean values, so after autoboxing the cast never
            // yields null here.
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if ((changed).booleanValue()) {
                    // The list is redrawn only when an entry changed and the view still exists, so
                    // the adapter rereads the cache states.
                    if (recyclerView != null) {
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Every action is ignored unless the service is playing this activity's playlist, so
     * broadcasts about another podcast leave this list untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.callara.extra.STATE");
                    intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                    // A player state change redraws every row so the play and pause markers follow
                    // the service.
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra is in milliseconds and feeds both the seek bar and
                        // the current-time label, which is looked up once and then cached in
                        // currentTimeView.
                        int ms = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(ms);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(ms));
                        }
                    }
                } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.callara.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // setStatusText also stores the message, so onSaveInstanceState keeps it
                        // across a restart.
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED replace the playlist with the
     * manager's shared one; NOT_LOADED falls back to expanding from resources; an ERROR with
     * status ERROR_EXPANDING hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.Podcast38369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or already holds this one; only then is the
                // new playlist handed to the service.
                boolean bUpdateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        bUpdateService = true;
                    }
                }

                // Repeat and shuffle modes are captured before the field is replaced;
                // getRepeatModeForPlaylist returns OFF, so a loaded playlist always starts with
                // repeat off.
                Playlist.RepeatMode prevRepeatMode = getRepeatModeForPlaylist();
                Playlist.ShuffleMode prevShuffleMode = currentPlayOrder();

                // The manager leaves its result in a static shared slot instead of the broadcast,
                // so the same slot must not be overwritten between the manager's write and this
                // read.
                Playlist loadedPlaylist = Podcast38369_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    // Passes the current track and playback state from the service playlist to the
                    // new one, refills the list and then writes the playlist back to its JSON file
                    // through the manager.
                    setPlaylistFromManager(playlist);
                    refreshEpisodeList();
                    savePlaylist();

                    if (bUpdateService) {
                        // bUpdateService can only be true when audioService was non-null above, so
                        // this call has a service to talk to.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist file could not be used, so the playlist is rebuilt by
                // expanding the resource arrays; the manager answers with PLAYLIST_EXPANDED or
                // ERROR.
                loadExpandedPlaylist();
            } else if ("com.callara.Podcast38369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // loadExpandedPlaylist already asks the manager to save after expanding.
                boolean bUpdateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        bUpdateService = true;
                    }
                }

                Playlist.RepeatMode prevRepeatMode = getRepeatModeForPlaylist();
                Playlist.ShuffleMode prevShuffleMode = currentPlayOrder();

                Playlist loadedPlaylist = Podcast38369_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshEpisodeList();

                    if (bUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner that loadExpandedPlaylist started.
                hideRefreshAction();
            } else if ("com.callara.Podcast38369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast38369.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException if the status text is not the name
                    // of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Wraps the play intent for the cache service to fire once a download completes (context-menu
     * group 11). The caller supplies a fresh request code because PendingIntent matching ignores
     * extras, and two pending intents that differ only in extras would otherwise replace each
     * other.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String name, int requestCode) {
        Intent startPlayIntent = createPlayIntent(context, playlist, index, name);
        return PendingIntent.getService(context, requestCode, startPlayIntent, 0);
    }

    /**
     * Builds the service PLAY intent with track index, player type 2, playlist id, the manager's
     * action prefix and an optional title. A pending intent that starts the manager's load of the
     * playlist JSON file travels with it.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String name) {
        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.callara.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38369_PlaylistManager.getActionPrefix());
        if (name != null && !name.isEmpty()) {
            playIntent.putExtra("com.callara.extra.TITLE", name);
        }

        Intent loadIntent = Podcast38369_PlaylistManager.createLoadIntent(context, "Podcast38369_playlist.json");
        // Each call takes a new id from IdGenerator, so earlier load pending intents are not
        // replaced.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        playIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * True only for a non-null url that differs from the last url whose stream info fetch failed;
     * with lastBadHtml still null any non-null url passes. onPrepareDialog uses it to skip
     * refetching a stream that just failed.
     */
    private boolean differsFromLastBad(String url) {
        if (url != null) {
            return !url.equals(lastBadHtml);
        }

        return false;
    }

    /**
     * Builds the share text for one item: the title with any artist, album and formatted year in
     * parentheses, then a space and the uri, wrapped in the listening_to string. Example: title
     * "Ep 1" with only album "Show" gives "Ep 1 (Show) " followed by the uri. A missing title
     * leaves just the uri, and a null item gives listening_to with an empty name.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty; the inner branches join the parts present with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            // The year string goes through DateParser and is shown as an
                            // abbreviated local date.
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }

                // A space separates the label from the uri that follows.
                if (title.length() > 0) {
                    trackName = title + " ";
                } else {
                    trackName = title;
                }

                trackName = trackName + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Type 1, 2 or 3 picks ringtone, notification or alarm. The type and item are kept in the
     * pending fields and the type doubles as the permission request code, so
     * onRequestPermissionsResult can finish the job for the same item. Once storage permission is
     * held, the sound is set at once and the pending fields are cleared; any other type just
     * clears them.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        // Anything but PERMISSION_GRANTED means external storage write access is not granted yet.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system asks for one; otherwise the
            // permission request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button asks the system for the permission. Any other choice
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as request code, matching the cases 1–3
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast38369.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        int ringtone;
        switch (type) {
            case 1: {
                // The activity's codes 1/2/3 are converted to RingtoneManager types here; the
                // alarm is code 3 here but TYPE_ALARM is 4 in RingtoneManager, so the two
                // numberings must not be mixed.
                ringtone = RingtoneManager.TYPE_RINGTONE;
                setItemAsSound(index, ringtone);
                break;
            }
            case 2: {
                ringtone = RingtoneManager.TYPE_NOTIFICATION;
                setItemAsSound(index, ringtone);
                break;
            }
            case 3: {
                ringtone = RingtoneManager.TYPE_ALARM;
                setItemAsSound(index, ringtone);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the manager service to read the playlist JSON file, forwarding the maximum age in
     * milliseconds. Callers pass 86400000 (one day) or 0, and the reply arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long age) {
        Intent loadIntent = new Intent("com.callara.Podcast38369.PlaylistManager.action.LOAD", null, this, Podcast38369_PlaylistManager.class);
        loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38369_playlist.json");
        loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadIntent);
    }

    /**
     * Applies a repeat mode to the player and the playlist and stores its enum name under
     * REPEAT_MODE in a private preferences file. A null or empty message skips the toast; the
     * options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // One Toast instance is reused, so quick repeated taps replace the text instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static Playlist.RepeatMode getRepeatModeForPlaylist() {
        return Playlist.RepeatMode.OFF;
    }

    // Carries the current track and playback state of the service playlist over to the new playlist.
    private void setPlaylistFromManager(Playlist newPlaylist) {
        // Nothing happens without a bound service or with a null playlist. A service playing some
        // other playlist is left untouched by the early return below; a service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds an equal playlist, the index search is skipped
                // and only the playback state is copied over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise that item is looked up in the new playlist, first by
                    // item, then by uri. Example: the current episode was at index 3 and sits at 5
                    // after a refresh, so 5 is chosen.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // isValidIndex rejects -1 and out-of-range values, so a missing item leaves
                    // the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38369_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared navigation helper for
        // the "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the info-dialog fields for a live stream and shows dialog 2. It first clears the task
     * and pending item so that saved state does not restart the fetch; the UI work is posted to
     * the main-thread handler because the stream listener may call in from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String trackDetails;
                    // Removing progress dialog 3 lets onCreateDialog build a fresh one on the next
                    // info request.
                    removeDialog(3);

                    // With no stream details only the item title is shown, and the details section
                    // stays hidden because the text is empty.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackDetails = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusText;
                        // Any non-zero status counts as online.
                        if (info.status != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }

                        trackDetails = statusText + lineSeparator;
                        trackDetails = trackDetails + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        trackDetails = trackDetails + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        trackDetails = trackDetails + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        trackDetails = trackDetails + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = trackDetails;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new info dialog starts scrolled to the top; only a restored dialog keeps a
                    // saved offset.
                    infoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument;
     * backing out of the dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener onClickHandler, DialogInterface.OnCancelListener onCancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickHandler).setNegativeButton(android.R.string.cancel, onClickHandler).setOnCancelListener(onCancelHandler).create().show();
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, which is
     * looked up lazily because playEpisode and onStop clear the cached reference.
     */
    private void setStatusText(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Keeps the type and item, then offers the system screen that grants the write-settings
     * permission to this app's package. The result comes back to onActivityResult under request
     * code 50, which continues with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Makes the episode current, then, if the audio service is bound, hands it this playlist and
     * starts playback at that index. The item is taken from the adapter, so recyclerView must
     * already have one. Without a bound service only the current index changes.
     */
    private void playEpisode(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.callara.extra.TRACK_INDEX", index);
                // A saved position of 0 or more from the cache service is sent as SEEK_TO, so
                // playback resumes where the listener stopped.
                if (audioCacheService != null) {
                    int newPos = audioCacheService.getPosition(item.uri);
                    if (newPos >= 0) {
                        playIntent.putExtra("com.callara.extra.SEEK_TO", newPos);
                    }
                }

                startService(playIntent);
                trackTitleView = null;
                // Rebinds if the connection was lost; audioServiceBinding tells onStart that a
                // bind is already in progress.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands the item to the ringtone service only if external storage is mounted, a playlist
     * exists, the index is valid and the item is not a live stream. A real ringtone additionally
     * needs telephony; notification and alarm sounds do not. Each failed check shows its own
     * toast, and the service's outcome comes back on the ringtone broadcasts.
     */
    private void setItemAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int textId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                textId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                textId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                textId = R.string.ringtone;
                break;
            }
            default: {
                String typeText = String.valueOf(ringtoneType);
                throw new IllegalArgumentException("Invalid type: " + typeText);
            }
        }

        return getString(textId);
    }

    /**
     * Puts an empty playlist with the same id, source and item class as the one onCreate builds
     * into the shared slot, then asks the manager to fill it from the four resource arrays and
     * save it to the JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void loadExpandedPlaylist() {
        Intent expandIntent = new Intent("com.callara.Podcast38369.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38369_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38369/podcast_playlist_18";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38369_Episode";

        Podcast38369_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38369_track_files);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38369_track_titles);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38369_track_descriptions);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38369_track_types);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38369_playlist.json");
        expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, later swaps its playlist and cache service, then
     * restores the scroll position. Autoplay needs both playlist and bound service; if the service
     * is not connected yet, audioConnection does the same work when it connects.
     */
    private void refreshEpisodeList() {
        if (recyclerView == null) {
            return;
        }

        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38369);
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
            if (audioCacheService != null) {
                ((PlaylistAdapter) adapter).setCacheService(audioCacheService);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The requested track plays only if the player is stopped, or paused on another
            // playlist, so an episode of this podcast already playing or paused is not restarted.
            // Either way the request is consumed.
            if (autoPlayTrack >= 0) {
                boolean sameSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSvcPlaylist)) {
                    playEpisode(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method ends here; pendingAutoPlay is already
                // false in that case.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean sameSvcPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSvcPlaylist)) {
                    playEpisode(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    private Playlist.ShuffleMode currentPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the first visible row saved by saveListPosition from the activity's private
     * preferences; with nothing saved the list starts at row 0.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
     * example an empty list, and that is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service is unbound or no playlist is loaded; otherwise true only if the
     * service holds the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean rc = false;
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            rc = playlist.isSamePlaylist(svcPlaylist);
        }

        return rc;
    }

    /**
     * From API 23 on, changing system sound settings needs the special write-settings grant; on
     * older versions the manifest permission is enough, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
        // device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a fully mounted volume counts; a read-only mount reports a different state and fails
     * this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is remembered and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressPending = false;
    }

    /**
     * The playlist is placed in the shared slot before the manager is started, because the
     * manager's save reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast38369.PlaylistManager.action.SAVE", null, this, Podcast38369_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38369_playlist.json");
        Podcast38369_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the clicked index after the interstitial ad step. The playlist
     * goes through the shared slot rather than the intent, and negative indexes, such as a row
     * that no longer has a position, are ignored.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast38369_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast38369_PlaylistManager.setSharedPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds the menu for one episode: the group id is the action code and the item id is the
     * episode index, both read back in onContextItemSelected. Remote items not yet downloaded get
     * download, cancel, stream and player entries; local or downloaded items get play, pause,
     * stop, rewind and delete. Without a bound cache service only the share entry can be added.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int episode) {
        AudioItem item;
        int status;
        String uri;

        if (playlist != null) {
            if (playlist.isValidIndex(episode)) {
                item = playlist.getItem(episode);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                boolean trackNeedsPlayer;

                if (audioCacheService != null) {
                    // This branch is for a remote item that is neither a local file nor already
                    // downloaded; any other case, including a null item, takes the else branch.
                    if (!(item == null
                            || !item.isRemote()
                            || item.isLocalFile()
                            || audioCacheService.isDownloaded(item.uri))) {

                        if (downloadOptionsEnabled) {
                            uri = item.uri;
                            if (audioCacheService != null) {
                                CacheItem.CacheState state = audioCacheService.getStatus(uri);
                                // Download is offered unless the episode is already queued,
                                // downloading, downloaded or playing, and download-and-play is
                                // further hidden while it streams.
                                if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                                    status = 1;
                                } else {
                                    status = 0;
                                }
                            } else {
                                status = 0;
                            }

                            if (status != 0) {
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(11, episode, 0, R.string.audio_context_menu_download_and_play);
                                }

                                menu.add(12, episode, 0, R.string.audio_context_menu_download);
                            }
                        }

                        uri = item.uri;
                        // The cancel entry appears only while the episode is downloading.
                        if (((audioCacheService != null ? audioCacheService.getStatus(uri) : null) == CacheItem.CacheState.DOWNLOADING ? 1 : null) != null) {
                            menu.add(13, episode, 0, R.string.audio_context_menu_cancel_download);
                        }

                        uri = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(uri);
                            // Streaming is offered unless the episode is already streaming,
                            // downloading, downloaded or playing.
                            if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                                status = 1;
                            } else {
                                status = 0;
                            }
                        } else {
                            status = 0;
                        }

                        if (status != 0) {
                            menu.add(14, episode, 0, R.string.audio_context_menu_stream);
                        }

                        // trackNeedsPlayer is true only when the service holds this playlist and
                        // the episode is its current index; the player entries below depend on it.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            trackNeedsPlayer = playlist.isCurrentIndex(episode);
                        } else {
                            trackNeedsPlayer = false;
                        }

                        if (trackNeedsPlayer && audioService.isPlaying()) {
                            menu.add(16, episode, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop and rewind need this episode active in the player, with rewind
                        // shown only past position 0; for any other episode rewind is offered when
                        // the cache remembers a position above 0.
                        if (trackNeedsPlayer && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, episode, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getCurrentPosition() > 0) {
                                menu.add(18, episode, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getPosition(item.uri) > 0) {
                            menu.add(18, episode, 0, R.string.audio_context_menu_rewind);
                        }

                    } else {
                        // For local or downloaded items the decision uses the playlist's own
                        // playbackState instead of asking the service.
                        boolean samePlaylistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        status = (samePlaylistPlaying && playlist.isCurrentIndex(episode)) ? 1 : 0;
                        AudioService.PlaybackState playbackState = playlist.playbackState;
                        // Play is hidden only when this episode is current and already playing.
                        if (status == 0 || playbackState != AudioService.PlaybackState.Playing) {
                            menu.add(15, episode, 0, R.string.audio_context_menu_play);
                        }

                        if (status != 0) {
                            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                                menu.add(16, episode, 0, R.string.audio_context_menu_pause);
                            }

                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(17, episode, 0, R.string.audio_context_menu_stop);
                            }

                            if (audioService != null && audioService.getCurrentPosition() > 0) {
                                menu.add(18, episode, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getPosition(item.uri) > 0) {
                            menu.add(18, episode, 0, R.string.audio_context_menu_rewind);
                        }

                        if (item != null && audioCacheService.isDownloaded(item.uri)) {
                            menu.add(19, episode, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (shareEnabled) {
                    menu.add(4, episode, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * The item id is the episode index from populateContextMenu; -1 marks an item that was not
     * added there and goes to the base class. Every handled group returns true even when a guard
     * inside skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;

        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (allowRingtoneSet) {
                        // The chain needs write-settings first; setSoundWithPermission then checks
                        // storage permission. Groups 1–3 do nothing while their allow flag is
                        // false.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (allowNotificationSet) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (allowAlarmSet) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        int errorId = -1;
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                String link = buildTrackLabel(item);
                                if (link.length() == 0) {
                                    // An empty label falls back to listening_to with the name that
                                    // ResourceLookup gives for colorIndex.
                                    link = getString(R.string.listening_to, ResourceLookup.getName(this, colorIndex));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        } else if (errorId != -1) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingInfoItem to start the fetch.
                            pendingInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (!(item == null || !item.isRemote() || item.type.isLiveStream())) {
                            // A fresh request code keeps this autoplay pending intent from
                            // replacing one created for another episode.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent startPlayIntent = createPlayPendingIntent(this, playlist, index, item.title, requestCode);
                            if (startPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise the same request goes out as an intent that starts
                                    // the service with the autoplay pending intent attached.
                                    audioCacheService.startDownload(item.uri, false, true, startPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", startPlayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (!(item == null
                                || !item.isRemote()
                                || item.type.isLiveStream())) {

                            if (audioCacheService == null) {

                                Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(item.uri, false);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playEpisode(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    int status;
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        status = 1;
                    } else {
                        status = 0;
                    }

                    // status is non-zero only with a bound service holding this playlist, so
                    // audioService is non-null here; pause is sent only for the episode that is
                    // the service's current track.
                    if (status != 0 && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    int status;
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        status = 1;
                    } else {
                        status = 0;
                    }

                    if (status != 0 && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        int status = 0;
                        String uri;

                        // Rewinding the current track seeks the player to 0 and resets the cached
                        // position; for any other episode only the cached position is reset. The
                        // list is redrawn when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            status = (playlist.isCurrentIndex(index)) ? 1 : 0;
                        }

                        if (status != 0) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                uri = playlist.getUri(index);
                                audioCacheService.setLevel(uri, 0);
                            }
                            status = 1;
                        } else if (audioCacheService != null) {
                            uri = playlist.getUri(index);
                            audioCacheService.setLevel(uri, 0);
                            status = 1;
                        }

                        if (status != 0) {
                            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // Without a bound cache service the delete request goes out as an
                            // intent that starts the service.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteDownload(item.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }

            return true;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background color of -1 means none was found, so the previous toolbar color stays.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant now holds, the stored type and item continue to the storage-permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and starts its current
     * index (0 without a playlist). Prev and next go to the service only while it plays this
     * playlist; otherwise they just move the playlist's cursor and redraw the list so the marked
     * row follows.
     */
    @Override
    public void onClick(View view) {
        boolean isSequential = true;
        if (view != null) {
            Intent playIntent;

            int id = view.getId();
            if (id == R.id.play) {
                int trackIndex = 0;
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        // getCurrentIndex can return -1 when no track is current, and that value
                        // is sent unchanged.
                        trackIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // isSequential is true only for a sequential order, so a tap selects shuffle.
                // The chosen mode is never applied to the playlist or the service.
                if (currentPlayOrder() != Playlist.ShuffleMode.SEQUENTIAL) {
                    isSequential = false;
                }
                if (isSequential) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from the playlist's current mode, so each tap moves to the next one.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Example: OFF becomes ONE_TRACK with the "repeating current song" toast; a third
                // tap returns to OFF.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }

        }
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle and reads the
     * autoplay track from the launch intent. It then picks a playlist source unless the manager is
     * already working: the saved file for an expandable playlist, or a playlist built directly
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38369_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // colorIndex keeps a value that is already set and is looked up only while it is still -1.
        if (colorIndex == -1)
            colorIndex = ResourceLookup.getId(this);

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means an info fetch was running when the activity went away,
            // and it counts as getting track info.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Podcast38369_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38369_track_types, R.array.Podcast38369_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // On a normal start the file may be up to 86400000 ms (24 hours) old; while an
                // info dialog is being restored the max age is 0.
                loadPlaylistFromFile(!trackInfoShowing && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38369/podcast_playlist_18";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast38369_track_files, R.array.Podcast38369_track_titles, R.array.Podcast38369_track_descriptions, R.array.Podcast38369_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = currentPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.callara.Podcast38369_Episode";
                playlist = trackBuilder.build();
                // The audio service is usually not bound yet at this point, so autoplay is left to
                // audioConnection.
                refreshEpisodeList();
            }
        } else {
            // When the manager is still busy, its pending broadcast will deliver the playlist; the
            // flags are recomputed only on a fresh start because a saved bundle already restored
            // them.
            if (savedInstanceState == null) {
                refreshActionNeeded = Playlist.isExpandable(this, R.array.Podcast38369_track_types, R.array.Podcast38369_track_files);
                playlistExpandable = refreshActionNeeded;
            }

            if (Podcast38369_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The current screen rotation is recorded when the activity is created.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs before
     * every show. Id 2 is the track info dialog and id 3 the progress dialog shown during the
     * metadata fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog either way clears trackInfoShowing, so
                                // it is not restored after a restart.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next request builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };

                progressDialog.setOnCancelListener(onCancelListener);
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Id 2 copies the stored track-info strings into the dialog, showing each optional section
     * (artist, album, year, stream details, description) only when its text is non-empty. Id 3
     * starts the metadata fetch for pendingInfoItem; each fetch ends by removing dialog 3 and
     * either showing dialog 2 or a failure toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        boolean show;
        String info;
        View header;

        switch (id) {
            case 2: {
                // Content is bound only while trackInfoShowing is set; the fields were filled by a
                // fetch callback or restored in onCreate.
                if (trackInfoShowing && infoView != null) {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        info = trackInfoTitle;
                        String defaultTitle = getString(R.string.track_has_no_title);
                        show = (info != null && info.length() > 0);
                        if (show) {
                            defaultTitle = info;
                        }

                        textView.setText(defaultTitle);
                    }

                    header = infoView.findViewById(R.id.artist_heading);
                    View divider = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

                    info = trackInfoArtist;
                    show = (info != null && info.length() > 0);
                    if (show) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(info);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.album_heading);
                    divider = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

                    info = trackInfoAlbum;
                    show = (info != null && info.length() > 0);
                    if (show) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(info);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.year_heading);
                    divider = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

                    info = trackInfoYear;
                    show = (info != null && info.length() > 0);
                    if (show) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(info);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.shoutcast_heading);
                    divider = infoView.findViewById(R.id.shoutcast_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    info = trackInfoShoutcast;
                    show = (info != null && info.length() > 0);

                    if (show) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(info);
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                    header = infoView.findViewById(R.id.description_heading);
                    divider = infoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                    info = trackInfoDescription;
                    show = (info != null && info.length() > 0);

                    if (show) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(info);
                            descriptionText.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                // The scroll is posted so that it runs after the dialog is laid
                                // out; infoScrollY is 0 for new info and the saved offset after a
                                // restart.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingInfoItem;

                // A null pending item, for instance after a restart without a fetch in progress,
                // just closes the progress dialog.
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // A stream whose last fetch failed is not fetched again; the dialog shows
                        // only title and description.
                        if (differsFromLastBad(item.uri)) {

                            pendingInfoItem = item;

                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Remembering the failing url lets differsFromLastBad skip it
                                    // on the next request.
                                    lastBadHtml = url;
                                    removeDialog(3);
                                    Toast.makeText(Podcast38369.this, R.string.get_stream_info_failed, Toast.LENGTH_LONG).show();

                                    metadataTask = null;
                                    pendingInfoItem = null;
                                }
                            };

                            Downloader task = new Downloader(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // Tags arrive as null when the file could not be read.
                                if (info != null) {
                                    metadataTask = null;
                                    pendingInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                                trackInfoDescription = item.description;
                                                infoScrollY = 0;
                                                trackInfoShowing = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                    return;
                                }
                                removeDialog(3);
                                Toast.makeText(Podcast38369.this, R.string.get_asset_info_failed, Toast.LENGTH_LONG).show();

                                metadataTask = null;
                                pendingInfoItem = null;
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when one is set.
                        // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;

                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        fileName = folder + "/" + fileName;
                                    }
                                }

                                // openFd throws IOException for a missing asset or one stored
                                // compressed, which lands in the catch below.
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Podcast38369.this, R.string.file_not_found_on_server, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item stays only for
     * expandable playlists, and it is stored so showRefreshAction can expand it; a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The item is always shown in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Adds the content ad again once the delayed ad load fires.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so its callbacks do not touch a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items set the mode without a toast and report unhandled without a playlist; unhandled
     * items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Intent startIntent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean samePlaylistPlaying = false;
                int currentIndex = -1;
                if (playlist != null) {

                    if (audioService != null) {
                        samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        currentIndex = playlist.getCurrentIndex();
                    }
                }

                // The episode screen opens only when the service plays this playlist and has a
                // current track; otherwise a toast explains there is none.
                if (samePlaylistPlaying && currentIndex != -1) {
                    startIntent = new Intent(this, Podcast38369_Episode.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startIntent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast38369_PlaylistManager.setSharedPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshEpisodeList can restore it once the
                // expanded playlist arrives.
                saveListPosition();
                loadExpandedPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            case R.id.share: {
                String link = "";
                // With an active track the text uses the service's now-playing text, unless it is
                // empty or equals the no_track string, followed by a space and the current item's
                // uri; without one it falls back to the playlist's current item and then to the
                // app name.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null) {
                        if (trackName.length() > 0) {
                            if (!trackName.equals(getString(R.string.no_track))) {
                                link = getString(R.string.listening_to, trackName);
                            }
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (link.length() > 0) {
                            link = link + " ";
                        }

                        link = link + currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            link = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                }

                if (link.length() == 0) {
                    link = getString(R.string.listening_to, ResourceLookup.getName(this, colorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.preferences: {
                startIntent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (startIntent != null) {
            startActivity(startIntent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this playlist and a
        // track is current.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.getCurrentIndex() != -1) {
                        enabled = true;
                    }
                }
            }

            gotoItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1–3 are the types passed by setSoundWithPermission and are turned into
     * RingtoneManager types here. An empty result array, which happens when the request is
     * interrupted, counts as a denial, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtone;
        switch (requestCode) {
            case 1: {
                // The item index comes from the field set before the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtone = RingtoneManager.TYPE_RINGTONE;
                    setItemAsSound(pendingPermissionItem, ringtone);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtone = RingtoneManager.TYPE_NOTIFICATION;
                    setItemAsSound(pendingPermissionItem, ringtone);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtone = RingtoneManager.TYPE_ALARM;
                    setItemAsSound(pendingPermissionItem, ringtone);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position even when the activity is stopped or killed
        // afterwards.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For expandable playlists the manager's last status decides what to reload: EXPANDED expands
     * again and SAVED reloads the file with a one-day max age; any other status reloads nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38369_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate exactly, including "LastBad7Html". The dialog scroll
     * offset is read from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already bound or binding, and starts and binds the cache
     * service so it keeps running after onStop unbinds. If the cache service is still bound, its
     * files are selected again at once. Each receiver is created and registered only while its
     * field is null, so onStart without an onStop between does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT raises the cache service's priority to match this foreground
            // activity.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38369_cache.dat");
        }

        IntentFilter filter;

        if (audioCacheReceiver == null) {
            filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.callara.Podcast38369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38369.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist if the manager is idle, cancels the refresh task, unbinds both services,
     * unregisters every receiver and drops the cached views; onStart rebuilds all of this.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast38369_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter is detached from the cache before the service reference is dropped, so rows
        // drawn later do not query a released service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // The cache is saved before the service field is cleared below, while the reference is
        // still set.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Vertical scroll offset of the info dialog's description, saved and restored across restarts
     * and reset to 0 for each new info request.
     */
    int infoScrollY;
    private View infoView;

    /**
     * Text of the info dialog, written by the fetch callbacks, read in onPrepareDialog and kept in
     * the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; when it survives in the saved bundle, onPrepareDialog
     * starts the fetch again.
     */
    AudioItem pendingInfoItem;
    /**
     * Fetch in progress, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Url of the last stream whose info fetch failed, written from the downloader's error
     * callback; volatile so that write is seen from the main thread.
     */
    volatile String lastBadHtml;
    private static boolean downloadOptionsEnabled;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private String statusText;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean refreshActionNeeded;
    /**
     * True while the info dialog should be shown; it is restored from the bundle and, when set,
     * makes onCreate load the playlist file with max age 0.
     */
    boolean trackInfoShowing;
    /**
     * Set by audioConnection and cleared in onDestroy, so most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * binding is set when bindService is called and bound when the connection arrives; onStop
     * resets both so onStart binds again.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * On connect: a service without a playlist, or with an empty one, receives this playlist; a
     * service already holding the same playlist has its instance adopted, so activity and service
     * share one object; a service playing another playlist is left alone. Then a cache refresh
     * runs and any pending autoplay starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute(new Void[0]);
                }

                if (autoPlayTrack >= 0) {
                    playEpisode(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playEpisode(0);
                    pendingAutoPlay = false;
                }
            }

            // The options menu is rebuilt so the go-to-current-track item reflects the new
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Id from ResourceLookup.getId, looked up in onCreate while still -1 and passed to
     * ResourceLookup.getName for the share fallback text.
     */
    int colorIndex = -1;
    /**
     * -1 means no ringtone request is pending; both fields are set before a permission flow and
     * read when the system answers.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playlist shown in the list; replaced by onCreate, the manager broadcasts and
     * audioConnection.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private AudioCacheService audioCacheService;
    /**
     * On connect: selects the cache files whose LOADED broadcasts trigger refreshes, marks the
     * player active if it holds this playlist, attaches the cache to the adapter and starts a
     * refresh. On disconnect the adapter loses its cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38369_cache.dat");
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameSvcPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (sameSvcPlaylist) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };
    private CacheRefreshTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Single toast reused by setRepeatMode.
     */
    private Toast toast = null;
    private int savedPosition = -536870913;
    private int savedSeekPosition = -536870913;
    private int toolbarColor;
    /**
     * Context-menu groups 1–3 act only when their flag is true.
     */
    private boolean allowRingtoneSet = false;
    private boolean allowNotificationSet = false;
    private boolean allowAlarmSet = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the main looper.
     */
    private final Handler handler = new Handler();
    int lastRotation = -1;
    /**
     * Track index from the launch intent, -1 for none; whichever of refreshEpisodeList and
     * audioConnection finds a bound service first plays it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Copies the player position into the seek bar and time label, showing "0:00" when the
     * position is -1, and reschedules itself every 1000 ms while the service is playing; once
     * playback stops the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int pos;
                if (seekBar != null) {
                    pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        }
    };
    /**
     * Each tick shows or hides the current-time label and flips blinkVisible, so the label
     * alternates between visible and invisible on successive ticks.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                TextView textView = currentTimeView;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }

        }
    });
}
