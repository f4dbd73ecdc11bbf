/*
 * Shows this podcast's episode list and drives playback and downloads through two bound services,
 * AudioService and AudioCacheService. The list comes from one of two places. A fixed list is built
 * at once from resource arrays. An expandable list is loaded or expanded by the playlist manager
 * service, which hands the result back through its static current-playlist slot and a local
 * broadcast. The fields playlist, audioService and audioCacheService are shared by every callback:
 * onStart binds the services and registers four receivers, the connection callbacks fill the
 * service fields, sync cache state and start any auto-play, and onStop saves, unbinds and
 * unregisters. A track-info lookup runs through two managed dialogs, a progress dialog and then
 * the detail dialog, with its state kept in fields so it survives recreation.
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
 * Displays a list of podcast episodes that can be played in the background.
 */
public class Podcast_1586779280_1b6214aa17 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Handles the audio service's local broadcasts between onStart and onStop. Every broadcast is
     * dropped unless the service is playing the list this screen shows. A state change redraws all
     * rows, a position change moves the seek bar and the elapsed-time label, and an error message
     * replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            // Only respond if the playlist that was updated is the one we're showing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // A state change only redraws the rows. Each row reads its look from the playlist,
            // which the service updates.
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int playerType =
                    intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar reference is held. onStop
                // clears that reference, so updates that arrive after it are dropped.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // The time label is looked up lazily and then cached. If the current layout
                    // has no such view the field stays null and the text update is skipped.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // setTrackTitle also stores the text in statusText. onSaveInstanceState writes
                // that field out, so the error message is shown again after a rotation.
                String status = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Handles the cache service's broadcasts whatever playlist the audio service holds. Status
     * changes redraw the rows, a deletion of one of this list's tracks shows a toast, loading one
     * of the two cache files used here starts a sync pass, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri, errorMessage;

            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // An empty or missing source URI is skipped, as is the whole step while no
                // playlist is set.
                fromUri =
                    intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                // Only toast if the item is in our playlist
                fromUri =
                    intent.getStringExtra("com.callara.extra.FROM_URI");
                // indexOfUri returns -1 for a URI that is not in this list, so deletions of other
                // screens' files raise no toast.
                if (fromUri != null && fromUri.length() > 0 &&
                    playlist != null) {
                    int track = playlist.indexOfUri(fromUri);
                    if (track != -1) {
                        Toast.makeText(Podcast_1586779280_1b6214aa17.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                // A cache file has been loaded
                String filename =
                    intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null) {
                    // Only the shared cache file and this screen's own cache file count. They are
                    // the two names passed to setCurrentFile and preloadFile in onStart and in
                    // cacheConnection.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1586779280_1b6214aa17_cache.dat")) {
                        // The sync runs before the redraw request. The redraw covers the newly
                        // loaded entries at once, and the sync redraws again when it finishes if
                        // it changed anything.
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                // The file is no longer being downloaded
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // A null or empty error message shows no toast at all.
                errorMessage =
                    intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                // There was an error trying to download or store
                // the file in cache
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1586779280_1b6214aa17.this,
                        errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts. Like the other receivers, it is
     * registered in onStart and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies for this screen's action prefix. A loaded list is
     * adopted and saved again. A list that could not be loaded triggers an expand. An expanded
     * list is adopted without a save, because the expand request already asked for one. An expand
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, so it compares the
                // service's list with the old one. It is also true when the service has no list
                // yet, so a fresh service takes this one.
                boolean isThisPlaylistPlaying =
                    audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // We successfully loaded an existing playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded list always gets repeat OFF and the order from getPlayOrder, whatever
                // mode the stored copy carried.
                Playlist.ShuffleMode playOrder = getPlayOrder();
                // The manager passes the list through its static slot, not through the broadcast.
                // A null result leaves the current list and the menu untouched.
                Playlist newPlaylist = Podcast_1586779280_1b6214aa17_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // updateServicePlaylist runs before refreshAdapter because it sets the new
                    // list's current index to the track the service is playing. The adapter then
                    // highlights that row on its first draw.
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // savePlaylist writes the adopted list back to the same file and puts it in
                    // the manager's static slot again.
                    savePlaylist();
                    // A service that was playing this list, or had no list, is handed the new one.
                    // Its next and previous steps then follow the refreshed tracks.
                    if (isThisPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilding the menu lets onPrepareOptionsMenu re-check whether "go to
                    // current track" can be shown.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Send an intent to expand it
                expandPlaylist();
            } else if ("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We just expanded this playlist - can load it now
                boolean isThisPlaylistPlaying =
                    audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                // The steps below match the PLAYLIST_LOADED branch, minus savePlaylist.
                // expandPlaylist sends SAVE_AFTER_EXPANDING, so the manager has already stored the
                // result.
                Playlist newPlaylist = Podcast_1586779280_1b6214aa17_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (isThisPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when no list came back, so a failed expand does not
                // leave it running.
                stopRefreshAnimation();
            } else if ("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There was an error expanding or saving the playlist
                String status =
                    intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for any text that is not a
                    // PlaylistStatus constant name, so the extra must carry an enum name exactly.
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(status);
                    // Only an expand error ends the spinner. Any other error, such as a failed
                    // save, leaves the action view as it is.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the audio
     * service is doing, off the UI thread. It returns a Boolean that is true when any entry was
     * changed. onPostExecute then redraws the list once, unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            final AudioCacheService audioCacheService = Podcast_1586779280_1b6214aa17.this.audioCacheService;
            final Playlist playlist = Podcast_1586779280_1b6214aa17.this.playlist;
            boolean changed = false;
            // The sync runs off the UI thread and reads the audio service directly; the cache
            // service and playlist are read once above, as onStop() nulls the one and the UI
            // thread may replace the other.
            // onStop() cancels it, and the loops check isCancelled() between items so they stop
            // early.
            if (playlist != null && audioCacheService != null) {
                // With no external storage, keepCached is false and every localCopyExists below is
                // false. Flagged items therefore lose their flag, and unflagged DOWNLOADED entries
                // are reset to NONE.
                boolean keepCached = StorageUtils.isExternalStorageAvailable();
                // Only QUEUED entries depend on this setting. Entries that are already downloading
                // or downloaded are left alone by it.
                boolean shouldAutoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When another list is active, activeItem is AudioItem.empty(). isActiveRecord
                    // is only ever tested together with isActivePlaylist, so no row is treated as
                    // the active one in that case.
                    boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem activeItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checking isCancelled before each item makes a cancel from onStop take effect
                    // after the current item, not after the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isActiveRecord = item.isSameAs(activeItem);
                            // Items with no cache entry skip the file checks but can still receive
                            // a playing status further down.
                            if (audioCacheService.containsEntry(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileUri);
                                // Item is in the cache
                                if (cacheItem.downloaded) {
                                    // Item is flagged for download
                                    boolean localCopyExists = keepCached && audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // The file behind a flagged entry is gone, for example because
                                    // storage was removed or the file was deleted, so the flag is
                                    // cleared.
                                    if (!localCopyExists) {
                                        // Flagged for caching, but the file has disappeared
                                        audioCacheService.setFlag(fileUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Item is not flagged for download
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // An entry that says DOWNLOADED but has no flag is
                                        // reconciled both ways: it gets flagged again if the file
                                        // exists, or reset to NONE if not. Either way it counts as
                                        // a change.
                                        boolean localCopyExists = keepCached && audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (localCopyExists) {
                                            audioCacheService.setFlag(fileUri, true);
                                        } else {
                                            audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // A queued item is downloaded only when auto-download is allowed
                                // and the item is remote and not a live stream. Local files and
                                // streams stay queued.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (shouldAutoDownload &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading it
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isActivePlaylist || !isActiveRecord)) {
                                    // This item is marked as playing or streaming, but the
                                    // service is not playing it
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isActivePlaylist && isActiveRecord) {
                                // The track in the service is the same as the track
                                // we're looking at
                                if (audioService.isPlaying()) {
                                    // The active row gets STREAMING or PLAYING, depending on how
                                    // the service is playing it, or PAUSED when the service is
                                    // paused. Any other service state leaves the row's status as
                                    // it is. This runs even for items with no cache entry.
                                    CacheItem.CacheState newCacheState;
                                    if (audioService.isStreaming()) {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setStatus(fileUri, newCacheState);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Don't check for active tracks, since we don't know which one
                    // is the active track
                    int count = playlist.size();
                    // Without a bound audio service nobody knows which track is active, so this
                    // pass only reconciles files. The continue statements skip entries that are
                    // already consistent, so they do not count as changes.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (audioCacheService.containsEntry(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileUri);
                                // Item is in the cache
                                if (cacheItem.downloaded) {
                                    // Item is flagged for download
                                    boolean localCopyExists = keepCached && audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!localCopyExists) {
                                        // Flagged for caching, but the file has disappeared
                                        audioCacheService.setFlag(fileUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    // Item is not flagged for download
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean localCopyExists = keepCached && audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (localCopyExists) {
                                            audioCacheService.setFlag(fileUri, true);
                                        } else {
                                            audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }

                                // Reached only after setFlag or setStatus was called on this
                                // entry, so changed reports real updates only.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null && audioCacheService == null) {
                // Nothing to do - no cache service
            }

            // The boolean is boxed to Boolean for the untyped AsyncTask result that onPostExecute
            // casts back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object input) {
            Boolean changed = (Boolean) input;
            // A cancelled task, meaning onStop has run, or a missing RecyclerView skips the
            // redraw.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Wraps the play intent in a service PendingIntent. The system treats PendingIntents with an
     * equal intent and request code as the same one, and flags 0 keeps the first one's extras.
     * Callers therefore pass a fresh request code so each download's auto-play keeps its own track
     * index.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String title,
                                                int requestCode) {
        Intent intent =
            buildPlayIntent(context, playlist, trackIndex, title);
        PendingIntent autoPlayIntent =
            PendingIntent.getService(context, requestCode, intent, 0);
        return autoPlayIntent;
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a list, the manager's action prefix and an optional non-empty title. It
     * also carries a PendingIntent for a load of this screen's saved playlist file, so the service
     * receives a ready-made load request for this list.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, context,
            AudioService.class);
        playIntent.putExtra("com.callara.extra.TRACK_INDEX", track);
        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast_1586779280_1b6214aa17_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.callara.extra.TITLE", title);
        }

        // Intent that loads the playlist
        Intent loadIntent =
            Podcast_1586779280_1b6214aa17_PlaylistManager.createLoadIntent(context,
                "Podcast_1586779280_1b6214aa17_playlist.json");
        // IdGenerator.nextId gives each load PendingIntent its own request code, so earlier ones
        // are not reused with stale extras.
        PendingIntent loadPlaylistIntent =
            PendingIntent.getService(context, IdGenerator.nextId(),
                loadIntent, 0);
        playIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
            loadPlaylistIntent);
        return playIntent;
    }

    /**
     * Builds the share text. With a title, the text is the title, then any album, artist and date
     * in parentheses, then the URI. Without a title it is just the URI. For example, title "Ep 1",
     * artist "Host" and no album or date give "Ep 1 (Host) " followed by the URI. The result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Merge title with album, artist, date
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.date;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The date text is parsed and re-shown with an abbreviated month and
                            // date, in the device's locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(Podcast_1586779280_1b6214aa17.this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(Podcast_1586779280_1b6214aa17.this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(Podcast_1586779280_1b6214aa17.this, date.getTime(),
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The title is non-empty on this path, so the text is always the title, a space
                // and then the URI.
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // Use the filename
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Returns "podcast_event": the lower-cased type name plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's static slot with an empty list that carries this screen's id, source,
     * play order, repeat mode and episode class. It then asks the manager service to fill that
     * list from the four resource arrays and save it to the JSON file. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Expand playlist
        Intent intent = new Intent("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586779280_1b6214aa17_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Podcast_1586779280_1b6214aa17.this);
        // onCreate's fixed-list path builds its list with this same id.
        playlistBuilder.id = "Podcast_1586779280_1b6214aa17/podcast_playlist_61";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.callara.Podcast_1586779280_1b6214aa17_Episode";
        Podcast_1586779280_1b6214aa17_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586779280_1b6214aa17_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586779280_1b6214aa17_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586779280_1b6214aa17_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586779280_1b6214aa17_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779280_1b6214aa17_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu does not exist yet, startRefreshAnimation only records the request,
        // and onCreateOptionsMenu starts the spinner later.
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on the first call. Later calls push the current playlist and cache
     * service into the existing adapter. It then restores the scroll position and handles
     * auto-play. A track index from the launching intent wins; otherwise pendingAutoPlay starts
     * track 0. Either request is acted on only when the service is bound and a list exists.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586779280_1b6214aa17));
        } else {
            PlaylistAdapter activityListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (activityListAdapter != null) {
                activityListAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    activityListAdapter.setCacheService(audioCacheService);
                }
            }
        }

        // Restore the scroll position
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Start playing the specified track
                boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on a different
                // list". Example: paused on this same list means no restart, and the paused track
                // keeps its position.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylistPlaying) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when nothing was played, so a later refresh, such as
                // after an expand, does not start playback unexpectedly.
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                // Nothing more to do
                return;
            } else {
                boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylistPlaying) {
                    playTrack(0);
                }
            }
            // Both auto-play branches end here. The early return happens only when pendingAutoPlay
            // was already false.
            pendingAutoPlay = false;
        }
    }

    /**
     * Returns the play order given to every list built or loaded here. Starting from SEQUENTIAL,
     * that is the value returned.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playOrder = audioService.getShuffleMode();
                } else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playOrder;
    }

    /**
     * Reads the row index that savePlaybackState stored in this activity's private preferences.
     * The default of 0 scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * track when a list exists. Without a layout manager nothing is stored at all. commit() writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example when one tall row fills the screen. Storing 0 keeps restoreScrollPosition
            // from being given -1.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences =
                getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when both the service and a list exist and the service holds this same list. Prev,
     * next and the audio broadcasts depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so no
     * runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        boolean result;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony. PHONE_TYPE_NONE means a
        // device with no phone radio, for which setAsSound refuses to set a ringtone.
        result = telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or removed storage makes setAsSound refuse.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh menu item exists, its action view is expanded to show progress. Otherwise the
     * request is remembered in startProgressWhenReady, which onCreateOptionsMenu checks and
     * onSaveInstanceState keeps across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a spinner requested before the menu
     * existed does not start after the work is done.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Save the playlist to a file in the internal data folder
     */
    private void savePlaylist() {
        // Save playlist
        Intent intent =
            new Intent("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.action.SAVE", null, this,
                Podcast_1586779280_1b6214aa17_PlaylistManager.class);
        // This is the same file name that loadPlaylist reads and expandPlaylist writes.
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
            "Podcast_1586779280_1b6214aa17_playlist.json");
        // The intent carries only the file name. The list itself goes through the manager's static
        // slot, so the slot must be set before the service starts.
        Podcast_1586779280_1b6214aa17_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each call creates and runs a new task. Only the latest one is kept in cacheSyncTask, which
     * is the one onStop cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * highlighted if the service is already playing an equivalent playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Example: the service is playing item X at index 3 of its list, and X sits at index 5 in
        // the new list, so the new list's current index becomes 5. When the service's list equals
        // the current playlist, the index search is skipped and only the playback state is copied.
        // When the service has no list, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                if (!currentServicePlaylist.isEqualTo(playlist)) {
                    // A service that is playing some other list keeps it, and the new list is not
                    // handed over.
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // See if we're currently playing the correct track
                    // in the updated playlist
                    int currentIndex = currentServicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the item the service
                    // is playing. Otherwise the item is searched for in the new list, first as an
                    // item and then by URI.
                    if (currentIndex == -1 || !AudioItem.areSame(
                        currentServicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                        // Find the track that the service is playing
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            currentIndex = newPlaylist.indexOf(activeItem);
                            if (currentIndex == -1) {
                                // Try searching by filename
                                currentIndex = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, meaning the item was not found or there was no item, leaves
                    // the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // Make sure the currently playing track
                        // is being highlighted
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Get the playstate from the service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Player type 2 is set after every hand-over, matching the PLAYER_TYPE extra that this
            // screen sends with its intents.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // Listener methods

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions are ignored; RecyclerView reports -1 for a row that is no longer
        // bound.
        if (position < 0) {
            return;
        }

        Intent intent =
            new Intent(Podcast_1586779280_1b6214aa17.this, Podcast_1586779280_1b6214aa17_Episode.class);
        // CLEAR_TOP brings back an episode screen already on the back stack instead of stacking
        // another one above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1586779280_1b6214aa17_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen reads the list from the manager's static slot, set just above. The
        // launch goes through AdLoader with an ActivityLauncher wrapping the intent.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry's group id names the action and its item id is the row index.
     * onContextItemSelected decodes both. Remote items that are not downloaded get the download,
     * cancel, stream, pause, stop and rewind entries; all other items get play, pause, stop,
     * rewind and delete. Without a cache service, only the header and share entries are added.
     */
    @Override
    public void populateContextMenu(ContextMenu menu,
                                        int itemIndex) {
        // Get the item at that index
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            // Get the status of the item and include the appropriate
            // menu items.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                // The download entries also depend on the static downloadEnabled switch.
                if (downloadEnabled) {
                    // Show "Download" if it would make sense
                    CacheItem.CacheState downloadState;
                    // The status is read once, inside the condition. Download is offered only
                    // while the item is not queued, downloading, downloaded or playing.
                    boolean canDownload = audioCacheService != null &&
                        (downloadState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED &&
                        downloadState != CacheItem.CacheState.DOWNLOADING &&
                        downloadState != CacheItem.CacheState.DOWNLOADED &&
                        downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        // "Download and Play" is hidden while the item is streaming, because it is
                        // already playing. Plain "Download" is still offered.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            // Download and Play
                            menu.add(11, itemIndex, Menu.NONE,
                                R.string.audio_context_menu_download_and_play);
                        }
                        // Download
                        menu.add(12, itemIndex, Menu.NONE,
                            R.string.audio_context_menu_download);
                    }
                }

                String fileUri = item.uri;
                boolean showCancelDownload = audioCacheService != null &&
                    audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;

                // Cancel downloading
                if (showCancelDownload) {
                    menu.add(13, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_cancel_download);
                }

                String itemUri = item.uri;
                CacheItem.CacheState status;
                // Stream is offered only while the item is not already streaming, downloading,
                // downloaded or playing.
                boolean showStream = audioCacheService != null &&
                    (status = audioCacheService.getStatus(itemUri)) != CacheItem.CacheState.STREAMING &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING;

                // Stream
                if (showStream) {
                    menu.add(14, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_stream);
                }

                // Only show stop if this is the current track of the current playlist
                boolean showStop =
                    audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex);

                // Pause
                if (showStop && audioService.isPlaying()) {
                    menu.add(16, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_pause);
                }
                // Stop requires that the service holds this list and that this row is its current
                // track, and that the service is playing or paused. Pause requires playing only.
                if (showStop && (audioService.isPlaying() || audioService.isPaused())) {
                    // Stop
                    menu.add(17, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_stop);

                    // For the active track, rewind depends on the service's live position. For
                    // other rows, the else branch uses the position saved in the cache.
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, itemIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getPosition(item.uri) > 0) {
                        menu.add(18, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Show "Play", "Pause" and "Stop"
                boolean isPlaying =
                    audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex);

                // Local and downloaded items are judged by the list's own playback state, which
                // updateServicePlaylist copies from the service.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play
                if (!isPlaying || playbackState != AudioService.PlaybackState.Playing) {
                    // Example: a paused current track gets Play, Stop and, when its position is
                    // above 0, Rewind, but not Pause. Play is left out only when this row is the
                    // current one and playing.
                    menu.add(15, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_play);
                }
                if (isPlaying) {
                    // Pause
                    if (playbackState == AudioService.PlaybackState.Playing ||
                        playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, itemIndex, Menu.NONE,
                            R.string.audio_context_menu_pause);
                    }
                    // Stop
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, itemIndex, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    }

                    // Rewind
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, itemIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getPosition(item.uri) > 0) {
                        menu.add(18, itemIndex, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for files the cache reports as downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    // Remove from cache
                    menu.add(19, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_delete);
                }
            }
        }

        // Share item
        if (shareContextEnabled) {
            menu.add(4, itemIndex, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    // Activity methods

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586779280_1b6214aa17_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array, so navigation targets can change
        // without code changes.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return materialThemeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one used when opening the system write-settings screen. The result
     * code is not read; the permission itself is checked again. If it was granted and a request is
     * pending, the ringtone flow resumes. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingPermissionIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler for all buttons
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // See what the button was
        int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first gives this list to the service, then asks it to play the list's
                // current index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                // Send intent to audio service to change state
                intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

                // Send the track number to play
                intent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list it steps the track itself. Otherwise only the
            // list's pointer moves, and the rows are redrawn to show the new current track.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Interact with the playlist directly if the audio
                    // service isn't playing it
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Interact with the playlist directly if the audio
                    // service isn't playing it
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the different repeat modes, display toast
            // with description
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing list
            // or mode counts as OFF, so the first tap sets ONE_TRACK.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        // The context items use the playlist index as their item id. -1 marks an item not built by
        // populateContextMenu(), so it goes to the superclass.
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;
        Intent intent;
        // The group ids match those added in populateContextMenu(): 11 Download and Play, 12
        // Download, 13 Cancel, 14 Stream, 15 Play, 16 Pause, 17 Stop, 18 Rewind, 19 Delete, and 4
        // Share. Groups 1 to 3 are also requested permission codes.
        switch (item.getGroupId()) {
        case 1: // Set as ringtone
            if (!ringtoneEnabled) {
                break;
            }
            // The write-settings check comes first. When it is missing, the user is sent to the
            // system screen, and onActivityResult resumes the request from the stored code and
            // index. Once it is present, setRingtoneWithPermission checks storage permission next.
            if (canWriteSettings()) {
                setRingtoneWithPermission(1, playlistIndex);
            } else {
                requestWriteSettingsPermission(1, playlistIndex);
            }
            break;

        case 2: // Set as notification sound
            if (!notificationEnabled) {
                break;
            }
            if (canWriteSettings()) {
                setRingtoneWithPermission(2, playlistIndex);
            } else {
                requestWriteSettingsPermission(2, playlistIndex);
            }
            break;

        case 3: // Set as alarm sound
            if (!alarmEnabled) {
                break;
            }
            if (canWriteSettings()) {
                setRingtoneWithPermission(3, playlistIndex);
            } else {
                requestWriteSettingsPermission(3, playlistIndex);
            }
            break;

        case 4: // Share file
            if (!shareContextEnabled) {
                break;
            }

            // Share sends the item's description as plain text through ACTION_SEND. Errors about a
            // missing list or item show a toast instead.
            intent = null;
            if (playlist != null) {
                audioItem = playlist.getItem(playlistIndex);
                if (audioItem != null) {
                    // Get the details of the item
                    String message = describeItem(audioItem);
                    // An empty description falls back to "listening to" plus the name looked up
                    // from themeResId.
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to,
                                ResourceLookup.getName(this, themeResId));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
                startActivity(intent);
            }
            break;

        // The item is parked in trackInfoItem before the dialog opens. onPrepareDialog reads it
        // there to start the lookup.
        case 6: // Track info
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(playlistIndex);
                if (infoItem != null) {
                    trackInfoItem = infoItem;
                    showDialog(DIALOG_ID_GET_TRACK_INFO);
                }
            }
            break;

        case 11:
            // Download and Play
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(playlistIndex);
                if (downloadItem != null && downloadItem.isRemote() &&
                    !downloadItem.type.isLiveStream()) {
                    // The Intent to come back and start playing the file
                    int requestCode = IdGenerator.nextId();
                    PendingIntent playPendingIntent =
                        buildPlayPendingIntent(this, playlist, playlistIndex, downloadItem.title, requestCode);
                    if (playPendingIntent != null) {
                        // A bound cache service is called directly. Otherwise the service is
                        // started with a DOWNLOAD intent carrying the URI, the auto-play flag and
                        // the PendingIntent to run when the download is done.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload
                                (downloadItem.uri,
                                    false,
                                    true,
                                    playPendingIntent);
                        } else {
                            // Start the cache service so that it can
                            // accept the download intent
                            Intent startIntent =
                                new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra
                                ("com.callara.extra.FROM_URI",
                                    downloadItem.uri);
                            startIntent.putExtra
                                ("com.callara.extra.AUTOPLAY",
                                    true);

                            // Put the intent that will be used to come back and play the file
                            startIntent.putExtra
                                ("com.callara.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(startIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12:
            // Download
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(playlistIndex);
                if (downloadItem != null && downloadItem.isRemote() &&
                    !downloadItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download
                            (downloadItem.uri, false);
                    } else {
                        // Start the cache service so that it can
                        // accept the download intent
                        Intent startIntent =
                            new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra
                            ("com.callara.extra.FROM_URI",
                                downloadItem.uri);
                        startIntent.putExtra
                            ("com.callara.extra.AUTOPLAY",
                                false);
                        startService(startIntent);
                    }
                }
            }
            break;

        case 13: // Cancel download
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem cancelItem =
                        playlist.getItem(playlistIndex);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
            }
            break;

        // Stream and Play both go through playTrack with the row index taken from the item id.
        case 14:
        case 15:
            playTrack(item.getItemId());
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause and Stop act only on the active track of the active list. This is the same
            // test used when the entries were added.
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(playlistIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17:
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(playlistIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);
                intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // Rewind on the active track seeks the service to 0 and clears the cached position. On any
        // other row it only clears the cached position. The rows are redrawn in both cases. The
        // whole step needs a bound audio service, even for rows the service is not playing.
        case 18:
            if (audioService != null && playlist != null) {
                boolean setManually = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(playlistIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    // Also need to set cache position
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(playlist.getUri(playlistIndex), 0);
                    }
                    setManually = true;
                } else if (audioCacheService != null) {
                    // Reset the cached position
                    audioCacheService.setLevel(playlist.getUri(playlistIndex), 0);
                    setManually = true;
                }
                if (setManually) {
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletion goes through the bound cache service when there is one, or otherwise through a
        // DELETE intent that starts it.
        case 19:
            // Delete (from cache)
            if (playlist != null) {
                AudioItem deleteItem = playlist.getItem(playlistIndex);
                if (deleteItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(deleteItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra
                            ("com.callara.extra.FROM_URI",
                                deleteItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, including groups whose switch was
        // off and so did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Podcast_1586779280_1b6214aa17.this);

        setToolbarTitle(R.string.Podcast_1586779280_1b6214aa17_activity_title);

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme resource id has not been looked up yet. It is resolved once here and
        // later used for the fallback share text.
        if (themeResId == -1) {
            themeResId = ResourceLookup.getId(this);
        }

        // Restoring current track info dialog - in progress getting track info
        boolean restoringTrackInfo;
        // These keys match those written in onSaveInstanceState. They restore the track-info
        // dialog's text, its scroll position, the status text and the refresh-action flags.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.
                getParcelable("GettingTrackInfo");
            // A lookup that was still running when the activity was destroyed also counts as
            // restoring, so the playlist load below uses a max age of 0.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent contentIntent = getIntent();
        // Auto-play is read only on a fresh start. After recreation the bundle is not null, so a
        // rotation does not replay the track. -1 means no track was requested.
        if (contentIntent != null && savedInstanceState == null) {
            autoPlayTrack = contentIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification =
                    contentIntent.getBooleanExtra("fromNotification", false);
        }

        // pendingAutoPlay always starts false here, so only the intent's track index can start
        // playback on this path.
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list. Otherwise an expandable list asks for the saved copy and a fixed
        // list is built on the spot.
        if (!Podcast_1586779280_1b6214aa17_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Podcast_1586779280_1b6214aa17_track_types, R.array.Podcast_1586779280_1b6214aa17_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. It is used unless the track-info dialog is showing or
                // being restored, in which case 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once. No manager round trip is needed.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast_1586779280_1b6214aa17/podcast_playlist_61";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks
                        (this, R.array.Podcast_1586779280_1b6214aa17_track_files,
                                R.array.Podcast_1586779280_1b6214aa17_track_titles,
                                R.array.Podcast_1586779280_1b6214aa17_track_descriptions,
                                R.array.Podcast_1586779280_1b6214aa17_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getPlayOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = "com.callara.Podcast_1586779280_1b6214aa17_Episode";
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flags are recomputed.
            // After recreation they already came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast_1586779280_1b6214aa17_track_types, R.array.Podcast_1586779280_1b6214aa17_track_files);
            }
            // A running expand gets its spinner back. A plain load shows none.
            if (Podcast_1586779280_1b6214aa17_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume buttons control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once, at creation.
        Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Builds the two managed dialogs once per id; onPrepareDialog fills them before every showing.
     * The detail dialog's OK and cancel both clear showingTrackInfo, so a recreated activity does
     * not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                trackInfoView =
                    LayoutInflater.from(Podcast_1586779280_1b6214aa17.this).
                        inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // An indeterminate progress dialog shown while the track info lookup runs.
            case DIALOG_ID_GET_TRACK_INFO:
                // Display the get track info dialog
                progressDialog = new ProgressDialog(Podcast_1586779280_1b6214aa17.this);
                dialog = progressDialog;
                progressDialog.setMessage
                    (getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener
                    (new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the running task and forgets the item. removeDialog
                            // drops the managed dialog so the next lookup builds a fresh one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_ID_GET_TRACK_INFO);
                            }
                        }
                    });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share and refresh actions are kept or removed according to their flags. The refresh item
     * is stored so the spinner can be driven from it, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareMenuItem;
        if (showShareAction) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // needRefreshAction is set only for expandable lists. A fixed list has nothing to refresh,
        // so its refresh item is removed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

        AdLoader.loadAd(
                Podcast_1586779280_1b6214aa17.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the audio service reference. The binding itself was
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave handled false go to the superclass. These include the shuffle items and the
     * repeat items when there is no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (item.getItemId()) {
            // The episode screen opens only when the service holds this list and it has a current
            // index. The break inside the if skips the "no current track" toast.
            case R.id.goto_current_track:
                // Go to the current track
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    boolean isThisPlaylistPlaying = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    // getCurrentIndex returns -1 when no track is current.
                    if (isThisPlaylistPlaying &&
                        currentIndex != -1) {
                        intent = new Intent(this, Podcast_1586779280_1b6214aa17_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1586779280_1b6214aa17_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before expanding, so restoreScrollPosition can return
            // to it once the refreshed list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.preferences:
                intent = new Intent(Podcast_1586779280_1b6214aa17.this,
                    PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share text is built in order of preference: the service's now-playing text plus the
            // current track's URI, then a description of this list's current item, then "listening
            // to" plus the theme name. Example: now-playing text "Ep 2" gives the listening_to
            // text for "Ep 2", a space, and the URI.
            case R.id.share:
                {
                    String message = "";
                    // The service branch does not check which list the service is playing, so a
                    // track from another screen's list can be shared.
                    if (audioService != null && audioService.hasActiveTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                        // describeItem returns the listening_to text even for an empty
                        // description.
                        message = describeItem(playlist.getCurrentItem());
                    }

                    if (message.length() == 0) {
                        message = getString(R.string.listening_to,
                                ResourceLookup.getName(this, themeResId));
                    }

                    // Create the intent here
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves before leaving the foreground. retainingConfig is cleared here;
     * onRetainCustomNonConfigurationInstance sets it during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For the detail dialog, this fills the title and shows each section only when its field is
     * non-empty; otherwise its heading, divider and text are set to GONE. For the progress dialog,
     * this is where the lookup starts, picked by item type: live stream, asset or other URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            // Info
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // Title
                textView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are blank for every result built by setTrackInfo, so
                // those rows are hidden on that path.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingView =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the text has been laid out. Before
                        // layout the scroll view has no content height to scroll into.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GET_TRACK_INFO) {
            // The item is copied to a final local because the callbacks below capture it while the
            // field may be cleared or replaced.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                // Live streams ask a Downloader for stream info. A URL that failed last time is
                // not fetched again; its dialog opens at once with empty info.
                if (trackItem.type.isLiveStream()) {
                    // Example: lastBadHtml holds URL A. Asking again for A shows the dialog with
                    // empty info right away, while URL B is fetched.
                    if (isNewBadHtml(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        Downloader downloader =
                            new Downloader(new Downloader.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // An empty result is remembered in lastBadHtml, and the dialog
                                    // still opens with empty stream info.
                                    if (streamInfo == StreamInfo.empty()) {
                                        // Remember the page that could not be read
                                        lastBadHtml = trackItem.uri;
                                    }
                                    // A null result is treated like an empty one, so setTrackInfo
                                    // shows the plain title with no stream details.
                                    showTrackInfo(trackItem, streamInfo != null ? streamInfo : StreamInfo.empty());
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                }
                            });

                        trackInfoTask = downloader;
                        downloader.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }
                trackInfoItem = trackItem;
                // Used by both the asset lookup and the URI lookup. It clears the lookup state,
                // then does the dialog swap through the handler.
                TrackInfoListener onTaskComplete =
                    new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // handler was created when the activity was constructed, so the posted
                            // work runs on that thread.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                        trackTitle = trackItem.title;
                                        trackShoutcast = "";
                                        // A null result leaves artist, album and year empty, which
                                        // hides those rows.
                                        trackArtist = info != null ? info.artist : "";
                                        trackAlbum = info != null ? info.album : "";
                                        trackYear = info != null ? info.year : "";
                                        trackDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                if (trackItem.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(onTaskComplete);
                    trackInfoTask = infoTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3"; an empty
                        // or null folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed.
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask infoTask = new StreamInfoTask(onTaskComplete);
                trackInfoTask = infoTask;
                infoTask.execute(new String[]{trackItem.uri});
                return;
            }
            // The track item must have been reset
            if (handler != null) {
                // The item was cleared, for example by cancelling, so only the progress dialog is
                // removed. Posting runs the removal after this prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * "Go to current track" is visible only when the service holds this list and the list has a
     * current index. The menu is invalidated after the service connects and after each list update
     * so this is checked again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isNowPlaying && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the codes that setRingtoneWithPermission passes when asking for
     * storage access. An empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, and for unrelated
        // codes too.
        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * After the activity returns from the background, an expandable list is checked again. The
     * manager's EXPANDED status triggers a new expand, and SAVED triggers a load with a 24-hour
     * max age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // See if this playlist can be refreshed
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus result = Podcast_1586779280_1b6214aa17_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Set when the activity is being recreated for a configuration change. onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * view only while the dialog is showing; otherwise it is not written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;

        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, then binds the audio service and binds and starts the cache
     * service, each only once. The serviceBinding and cacheBinding flags block a second bind
     * before the connection callback arrives. The four receivers are registered only if they are
     * not already registered.
     */
    @Override
    public void onStart() {
        super.onStart();

        // See what kind of player prefs are set
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding){
            // Bind the audio service
            serviceBinding = true;
            Intent bindIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed. audioConnection's callback fills
            // audioService later on the main thread.
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            // Bind and start the cache service
            cacheBinding = true;
            Intent bindIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(bindIntent);
            // The cache service is also started, not just bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT asks the system to treat it as important to this
            // foreground client.
            bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When the cache service is still bound, the same two cache files are selected again
            // without rebinding.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1586779280_1b6214aa17_cache.dat");
        }

        // Each receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach it.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written back unless the manager is already saving or expanding,
        // which would write the file anyway.
        if (playlistExpandable && !Podcast_1586779280_1b6214aa17_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any pending syncs
        if (cacheSyncTask != null) {
            // Cancelling with interrupt set lets the sync's loops stop early. onPostExecute is
            // then skipped, so no redraw hits the stopped screen.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding flags are reset so the next onStart binds again. The audioService reference
        // is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter is detached from the cache before audioCacheService is nulled, so rows drawn
        // after this do not read an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // Save the cache
        AudioCacheService.saveCache(this, audioCacheService);

        // audioCacheService is nulled with the binding, which is why CacheSyncTask copies it at
        // its start.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the title text view and seek bar
        trackTitleView = null;
        // Clearing the seek bar makes later position broadcasts and progress ticks skip their
        // updates.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no colour was found, so the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Main Activity methods

    private static final int DIALOG_ID_GET_TRACK_INFO = 3;
    /**
     * Ids for the two managed dialogs: 2 is the detail dialog and 3 is the progress dialog shown
     * during a lookup.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;

    /**
     * Static switch for the download entries in the context menu; it defaults to false.
     */
    private static boolean downloadEnabled;
    private static AndromoActivity.NavigationHelper materialThemeHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set by audioConnection. It is kept after unbinding and cleared only in onDestroy, so every
     * user checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    // Manages loading/saving the playlist
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These three values serve as context-menu group ids, as runtime permission request codes and
     * as pendingPermissionCode. setRingtoneWithPermission maps them to RingtoneManager types.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * The action and row waiting for a permission result; -1 means nothing is pending. Every
     * denial and cancel path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Replaced in onStart by the default play mode stored in the preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so repeated repeat-mode taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    @SuppressWarnings("unused")
    private int offsetX = -536870913;
    @SuppressWarnings("unused")
    private int offsetY = -536870913;
    /**
     * Bound means a connection is up. Binding means bindService was called; it blocks a second
     * call until onStop resets it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The three set-as-sound actions are off unless these switches are turned on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;

    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick to alternate the time label's visibility.
     */
    private boolean timeVisible = false;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the activity, so it posts to the thread that constructed the activity.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate looks up the theme resource id.
     */
    int themeResId = -1;

    /**
     * The track index from the launching intent. It is cleared once playback has been started or
     * the request has been dropped.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        // When the service already has a non-empty list: if it is the same list, the service's
        // copy is adopted so the play state matches, and the adapter is updated; if it is a
        // different list, the service keeps playing it. A service with an empty or missing list is
        // given this one. Cache sync and auto-play follow.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // While an expandable list is still loading, playlist is null and only the menu is
            // refreshed. Auto-play then happens in refreshAdapter once the manager's broadcast
            // arrives.
            if (playlist != null && audioService != null) {
                // Get the playlist from the service
                Playlist servicePlaylist =
                    audioService.getPlaylist();
                // Comparing first and keeping the service's own object means the rows show the
                // live current index and play state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Playlist is the same - use the service's playlist
                        // in case the play status is different
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Update the view to show the correct playing track
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                startCacheSync();
                // The request is cleared here so refreshAdapter does not start it a second time.
                if (autoPlayTrack >= 0) {
                    // Start playing the specified track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; the audioService reference stays. serviceBinding stays
        // true, so onStart does not rebind until onStop resets it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /* Listener for the cache service so the view knows when
     * the cache is ready to use. */
    private boolean cacheBound;
    /**
     * Same roles as serviceBound and serviceBinding, but for the cache service.
     */
    private boolean cacheBinding;
    /**
     * Filled by cacheConnection and nulled in onStop.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The most recent sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Selects the shared and per-screen cache files, marks the audio service active when it is
     * playing this list, gives the cache to the adapter and runs a sync pass. Each sync pass is
     * followed by another when the LOADED broadcast for either file arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile
                ("audio_cache.dat");
            audioCacheService.preloadFile
                ("Podcast_1586779280_1b6214aa17_cache.dat");

            // setActive is called only when the service is playing this screen's list.
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Rows can show download state only once the adapter has a cache service.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            startCacheSync();
        }

        // Clears the bound flag and detaches the adapter from the cache. audioCacheService itself
        // is cleared later, in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheStatusListener;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * A spinner was requested before the refresh menu item existed. It survives recreation through
     * the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set only for expandable
     * lists.
     */
    private boolean needRefreshAction;
    /**
     * The list on screen. Loads and expands replace it, and the service connection may swap in the
     * service's own copy.
     */
    private Playlist playlist;

    // Lets the activity know if it needs to start playing when the
    // playlist is loaded
    private boolean pendingAutoPlay;

    /**
     * This is the only field that lets position broadcasts and the progress runnable update the
     * bar; onStop clears it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * True when the resource arrays describe a list the manager must expand. It drives loading,
     * refreshing and saving in onStop.
     */
    private boolean playlistExpandable;

    // Status message for display
    private String statusText;

    // Timer that makes the current time blink
    private BlinkTimer blinkHelper;
    /**
     * Cached track-title view. It is cleared in onStop and in playTrack, and looked up again on
     * next use.
     */
    private TextView trackTitleView;

    /**
     * Moves the seek bar once a second while the service is playing.
     */
    private Runnable progressUpdater;

    private int toolbarColor;

    // Track info fields
    boolean showingTrackInfo;
    /**
     * Text for the detail dialog's sections. It is saved and restored with the instance state so
     * the dialog can be rebuilt after a rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The last live-stream URL that returned empty stream info. volatile makes writes to it
     * visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched. It is saved as a Parcelable and cleared when the
     * lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is kept so cancelling the progress dialog or onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Sets up the binding and refresh flags and builds two runnables. The progress updater copies
     * the service position to the seek bar and time label, then reschedules itself. The blink
     * timer's runnable alternates the time label's visibility.
     */
    public Podcast_1586779280_1b6214aa17() {
        serviceBound = false;
        serviceBinding = false;

        playlist = null;

        // Determines if the options menu includes the "refresh" action
        playlistExpandable = false;
        needRefreshAction = false;

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition =
                            audioService.getCurrentPosition();
                        // -1 means the service has no position. The bar is still given -1, which a
                        // ProgressBar clamps to its minimum, and the label shows "0:00".
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);

                            if (currentTimeView == null) {
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                            }
                        } else {
                            seekBar.setProgress(seekPosition);

                            if (currentTimeView == null) {
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }
                        // The updater reposts itself only while playing, so it stops once playback
                        // pauses or stops.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
        // Each tick shows or hides the time label according to timeVisible, then flips it.
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });
    }

    /**
     * Applies the mode to the service and to the list and stores it in shared preferences. A
     * non-empty message is then shown through the reused toast. The menu path passes null, which
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Persist the new repeat mode
        SharedPreferences preferences =
            getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name, for example "ONE_TRACK".
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /** Starts the service that sets the specified track as a sound */
    private void setAsSound(int trackIndex, int soundType) {
        // See if this file can be saved at all
        if (isExternalStorageMounted()) {
            // Refuses with a toast, in this order, when: storage is not mounted, there is no list,
            // the index is invalid, the item is a live stream, or a ringtone is asked for on a
            // device without a phone radio. Otherwise SetRingtoneService receives the item, the
            // list's folder and the sound type.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(Podcast_1586779280_1b6214aa17.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need a phone radio; notification and alarm sounds pass this
                    // check on any device.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast_1586779280_1b6214aa17.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The result comes back as a broadcast to SetRingtoneReceiver.
                    Intent soundServiceIntent = new Intent(this,
                        SetRingtoneService.class);
                    soundServiceIntent.putExtra(
                        "com.callara.SetRingtoneService.AUDIO_ITEM", item);
                    soundServiceIntent.putExtra(
                        "com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    soundServiceIntent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(soundServiceIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String soundTypeName = getSoundTypeName(soundType);
        String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    /**
     * True for a non-null URL that differs from the last one that failed. Example: with
     * lastBadHtml set to A, A gives false, B gives true and null gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the manager to load the saved list if it is no older than maxAgeMillis. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the list
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
            new Intent("com.callara.Podcast_1586779280_1b6214aa17.PlaylistManager.action.LOAD", null,
                this, Podcast_1586779280_1b6214aa17_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779280_1b6214aa17_playlist.json");
        // The age limit is sent as a long; onCreate and onRestart pass 86400000 ms (24 hours), and
        // onCreate passes 0 when restoring track info.
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Sets the list's current index, then takes the item from the adapter, so the adapter must
     * hold this list. With an item and a bound service, the list is handed over and a PLAY intent
     * is sent. Without either, only the index moves.
     */
    private void playTrack(int trackIndex) {
        // Start playing the specified track in the audio service
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter may be missing, for example before refreshAdapter first runs. The item is
        // then null and nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            // Resume from the cached position if there is one
            if (audioCacheService != null) {
                int position = audioCacheService.getPosition(item.uri);
                // A stored position of 0 or more is sent as a seek, so a rewound item starts
                // explicitly at 0. Negative positions start without a seek.
                if (position >= 0) {
                    intent.putExtra("com.callara.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            trackTitleView = null;

            // When the service is not bound yet, binding with the play intent lets audioConnection
            // fill audioService.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /** Asks the user to allow this app to modify system settings */
    private void requestWriteSettingsPermission
        (final int errorCode, final int index) {
        // Records the pending action and row, then asks the user. OK opens the system
        // write-settings screen for this app with request code 50, and onActivityResult picks the
        // result up from there. Cancel, other buttons and dismissal clear the pending request.
        pendingPermissionCode = errorCode;
        pendingPermissionIndex = index;
        showPermissionDialog
            (getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.
                                    ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the settings page for this app's
                                // package instead of the general list.
                                intent.setData(Uri.parse("package:com.callara"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Records the pending request and then checks storage access. If access is missing, it either
     * explains first or asks at once, using the action code as the request code, and
     * onRequestPermissionsResult finishes the job. If access is present, it maps the code to a
     * sound type, calls setAsSound and clears the pending request.
     */
    private void setRingtoneWithPermission(int errorCode, int index) {
        pendingPermissionCode = errorCode;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(Podcast_1586779280_1b6214aa17.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied once without choosing "don't ask again", so the
            // explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                (Podcast_1586779280_1b6214aa17.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog
                    (getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code doubles as the request code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // wanted.
                                        ActivityCompat.requestPermissions
                                            (Podcast_1586779280_1b6214aa17.this,
                                                new String[]
                                                    {Manifest.permission.
                                                    WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    Podcast_1586779280_1b6214aa17.this, new String[]{Manifest.permission.
                        WRITE_EXTERNAL_STORAGE},
                    errorCode);
            }
        } else {
            // Permission was already granted
            switch (errorCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared at once because the work was done without waiting for any result.
            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Stores the text in statusText so it is saved with the instance state, then shows it in the
     * track-title view if the layout has one.
     */
    private void setTrackTitle(String statusMessage) {
        statusText = statusMessage;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusMessage);
        }
    }

    /** Shows the track info dialog for the given item on the UI thread */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The lookup state is cleared at once. The dialog swap is posted to the handler's thread,
        // because the stream-info callback that calls this may run elsewhere.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With non-empty stream info, the song title is added below the item title after a blank line,
     * and five status lines are built. With no stream info, only the item's title and description
     * are used. Artist, album and year are always blanked here.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastDetails;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item "Radio" with song "Tune" gives "Radio", an empty line, then "Tune". An
            // empty song title leaves just "Radio".
            trackTitle = streamInfo.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                : item.title;
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastDetails = new StringBuilder()
                .append(getString(streamInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    streamInfo.bitrate)).toString();
        } else {
            trackTitle = item.title;
            shoutcastDetails = "";
        }
        trackShoutcast = shoutcastDetails;
        // Artist, album and year are blanked here, so the dialog hides those rows.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * The same click listener serves OK and Cancel, and each caller tells them apart by the which
     * argument. Dismissing the dialog by other means goes to the cancel listener.
     */
    private void showPermissionDialog(final String message,
        final DialogInterface.OnClickListener yesNoClicked,
        DialogInterface.OnCancelListener onCancelClicked)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesNoClicked)
            .setNegativeButton(android.R.string.cancel, yesNoClicked)
            .setOnCancelListener(onCancelClicked)
            .create()
            .show();
    }
}
