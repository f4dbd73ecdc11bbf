/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services. onStart takes the playlist from the playlist manager, shows
 * the saved or requested track, binds the audio service and the cache service, and registers three
 * local broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers. User actions on the play and pause buttons, the options menu, the context menu and
 * the seek bar either call the bound services directly or send them intents, and the receivers
 * turn the services' broadcasts back into status text, seek bar position, download progress and
 * menu visibility. Most handlers compare a broadcast's URI with getCurrentUri, so only events for
 * the shown track (trackIndex) change the screen, and most paths check the service fields first
 * because they are null until each connection reports in and again after onStop.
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
import android.util.TypedValue;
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

import java.util.Date;

public class Podcast_1586779476_4a4b65a158_Episode extends AndromoActivity
{
    /**
     * Gates the download entries of the long-press menu and the download, cancel and delete items
     * in onPrepareOptionsMenu. It is static, so one value is shared by every instance of this
     * screen.
     */
    private static boolean downloadAllowed;

    /**
     * Receives playback broadcasts from the audio service and updates the controls of the shown
     * track. onStart creates and registers it and onStop unregisters it and drops the field, so it
     * runs only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.callara.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

                // Playback state is applied only when the service reports player type 2 (the value
                // every play intent from this screen carries), the playlist's current index is the
                // shown track and the broadcast item matches that entry. Any other state change,
                // such as another track starting, puts this screen back to a zero seek bar, the
                // play button and no blinking.
                if ((playerType == 2) &&
                        (playlist != null) &&
                        (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (currentItem.isSameAs(playlist.getCurrentItem())))
                {
                    // The state arrives as an enum constant name and is converted back to
                    // AudioService.PlaybackState here.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    updatePlaybackState(state);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        // Inside this branch the shown track is the playlist's current one, so
                        // updateGotoTrackItem hides the go-to-current-track item if it was still
                        // visible.
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    resetSeekBar();
                    setPlayingControls(false);
                    stopBlink();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FILE");

                // Position ticks are matched by file URI rather than by index, so ticks for any
                // other file are ignored. With no shown track getCurrentUri gives an empty string,
                // and isCurrentFile rejects empty URIs.
                if (isCurrentFile(uri))
                {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null)
                    {
                        // The position is also stored in the cache as the file's level;
                        // restoreCachedPosition and refreshSeekBar read it back later, so a return
                        // to this track resumes from the same point.
                        audioCacheService.setLevel(uri, seekPosition);
                    }
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
            {
                // -1 is the fallback when the extra is missing.
                int value = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);

                // The screen follows the service to a new track only when the service holds this
                // screen's playlist and the new index differs from the one shown. For example, the
                // service moving from track 3 to track 4 of the same playlist makes this screen
                // call showTrack(4).
                if (value != trackIndex && isPlaylistPlaying())
                {
                    showTrack(value);
                }
            }
            else if ("com.callara.broadcast.ERROR".equals(action))
            {
                // The error label is shown only while the audio service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts for the shown track into status text, the download progress bar
     * and menu visibility. Each branch ignores a null or empty URI and any URI other than the one
     * getCurrentUri returns.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
                {
                    long bytesReceived = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

                    // With a known total the text shows received and total bytes and the progress
                    // bar is updated. With a total of 0 only the received count is shown and the
                    // bar is left as it was.
                    if (totalBytes > 0)
                    {
                        String format = context.getString(R.string.downloading_x_of_y_bytesize);
                        String status = TimeFormatter.formatProgress(context, bytesReceived, totalBytes, format);

                        setStatusMessage(status);

                        // Both long byte counts are converted to int by the same toProgressValue
                        // call, so value and max stay on one scale for the ProgressBar.
                        int value = TimeFormatter.toProgressValue(bytesReceived);
                        int max = TimeFormatter.toProgressValue(totalBytes);

                        showDownloadProgress(value, max);
                    }
                    else
                    {
                        String format = context.getString(R.string.downloading_x_bytesize);
                        String status = TimeFormatter.formatBytes(context, bytesReceived, format);

                        setStatusMessage(status);
                    }

                    // Download progress can change which of download, cancel and delete should be
                    // visible, so the menu is re-checked on every tick; updateMenuItems
                    // invalidates the menu only when a visibility actually changes.
                    updateMenuItems();
                }
            }
            else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
                {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                    // A non-empty error message from the downloader is shown in the error_message
                    // format; otherwise the generic ERROR label from setStatusText is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        String status = context.getString(R.string.error_message, errorMessage);

                        setStatusMessage(status);
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    // Errors end the download, so the progress bar is hidden whichever message was
                    // shown.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Mirrors cache service events for the shown track, namely loading, download start and end,
     * deletion, cancellation, errors and status changes, into status text, the progress bar and
     * menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FILENAME");

                if (uri != null)
                {
                    // LOADED carries a cache file name, not a track URI. The two names accepted
                    // are the file audioCacheConnection selects with setCurrentFile and the one it
                    // preloads, and a loaded cache file can change which download items apply, so
                    // the menu is refreshed.
                    if ((uri.equals("audio_cache.dat")) || (uri.equals("Podcast_1586779476_4a4b65a158_cache.dat")))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");

                // A download starting for the shown file only changes menu visibility here; the
                // progress bar appears with the first PROGRESS broadcast from the downloader.
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
                {
                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
                {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the
                    // status shows DOWNLOADED and that status is written back to the cache,
                    // together with the live playback position when the service is playing this
                    // track (see saveCacheStatus).
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    saveCacheStatus(uri, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
                {
                    String status = context.getString(R.string.status_deleted);

                    setStatusMessage(status);

                    // The deleted message stays for 4500 ms, after which the status is recomputed:
                    // PLAYING or PAUSED when the audio service is in that state, otherwise the
                    // cache's own status for the shown URI. The runnable reads both service fields
                    // when it fires and checks them for null, since they may have been cleared by
                    // onStop in the meantime.
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast appears at once, independent of the delayed status reset above.
                    Toast.makeText(Podcast_1586779476_4a4b65a158_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
                {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        String status = context.getString(R.string.error_message, errorMessage);

                        setStatusMessage(status);
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Unlike the other cache events this one carries the URI in the FILE extra and the
                // new status as an enum constant name, converted with valueOf; a missing status
                // name leaves the screen unchanged.
                String uri = intent.getStringExtra("com.callara.extra.FILE");

                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())))
                {
                    String statusName = intent.getStringExtra("com.callara.extra.STATUS");
                    CacheItem.CacheState status = (statusName != null) ? CacheItem.CacheState.valueOf(statusName) : null;

                    if (status != null)
                    {
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Starts playback of the shown track in the mode read from preferences in onStart. onCreate
     * sets it on the play button, and setPlayingControls moves it onto the buttons container
     * whenever nothing is playing.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            play(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the audio service is on the shown track of this playlist; pausePlayback
     * makes that check.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means the podcast resource id has not been looked up yet; onCreate fills it by name.
     */
    int podcastResourceId = -1;
    private Playlist playlist;
    /**
     * -1 means no track is shown. showTrack changes it only when the playlist has an item at the
     * new index, and onSaveInstanceState stores it under the key "Track".
     */
    private int trackIndex = -1;
    private boolean showShare = true;
    private TextView statusView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * audioBinding is set when a bind request is sent and audioBound when the connection delivers
     * a live service. onStart binds only when both are false, and onStop unbinds when either is
     * true.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private AudioService audioService;
    /**
     * Cache binding uses the same pair of flags, but onStop unbinds only when cacheBound is true.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered with it, so they receive only
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Default play mode until onStart replaces it with the preference value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private final Handler handler = new Handler();
    /**
     * Flipped on each blink tick; its value decides whether the current-time text is visible or
     * invisible on the next tick.
     */
    private boolean statusVisible;
    private int themeColor;
    private int textColor = -536870913;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * On connect the service is taken from the binder's reference, and when that reference is
     * already empty nothing is marked bound. With a playlist loaded it decides which playlist the
     * service keeps; without one it adopts the service's playlist when that playlist was started
     * from this screen.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            audioBound = true;

            refreshSeekBar();

            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Four cases: an empty service gets this playlist; an equal service playlist is
                // adopted so both sides share one object and one current index; a different
                // playlist that is preparing, playing or paused is left in place; any other
                // different playlist is replaced by this one.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                }
                else if ((servicePlaylist.playbackState == AudioService.PlaybackState.Preparing) || (servicePlaylist.playbackState == AudioService.PlaybackState.Playing) || (servicePlaylist.playbackState == AudioService.PlaybackState.Paused))
                {
                    /* another playlist is active in the service - leave it */
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-track item depends on the service playlist, so the options menu is
                // asked to prepare again.
                supportInvalidateOptionsMenu();

                if (audioService != null)
                {
                    // When the service is paused on the shown item, the current-time text starts
                    // blinking, matching what updatePlaybackState does for a Paused broadcast.
                    if (playlist.getCurrentIndex() == trackIndex)
                    {
                        if (audioService.state == AudioService.PlaybackState.Paused)
                        {
                            AudioItem item = playlist.getCurrentItem();

                            if ((item != null) && item.isSameAs(audioService.getCurrentItem()))
                            {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
                {
                    /* potentially show this one */

                    if (audioService.getPlayerType() == 2)
                    {
                        /* check classname matches */

                        String thisClassName = Podcast_1586779476_4a4b65a158_Episode.this.getClass().getName();

                        // Without a playlist of its own the screen takes the service's only when
                        // the service uses player type 2 and the playlist records this class,
                        // either by full name or by a contained name fragment, and then shows the
                        // service's current track.
                        if ((thisClassName.equals(servicePlaylist.activityClassName)) || (thisClassName.contains(servicePlaylist.classNameFragment)))
                        {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the audio fields are cleared; the receivers stay registered until onStop.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * On connect it selects the shared cache file, preloads this podcast's cache file, shows the
     * cached status of the shown track and restores its stored position, except when the audio
     * service is already on that track and its live position takes precedence.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // cacheBound is set even when the reference is empty, so onStop still unbinds this
            // connection.
            cacheBound = true;

            if (audioCacheService != null)
            {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1586779476_4a4b65a158_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        refreshStatus(item.uri);

                        boolean synced = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));

                        if (!synced)
                        {
                            restoreCachedPosition(item.uri);
                        }
                    }

                    // The cache is now available, so the download, cancel and delete items can be
                    // evaluated for the first time.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; stopBlink stops the
     * timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. The seek bar moves only when the service is on the
     * shown track of this playlist, and the runnable reposts itself only while isPlaying is true,
     * so it ends on pause or stop and is restarted by refreshSeekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((seekBar != null) && (audioService != null))
            {
                if ((audioService.isPlaying() || audioService.isPaused()))
                {
                    boolean synced = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));

                    if (synced)
                    {
                        int seekPosition = audioService.getCurrentPosition();

                        // A position of 0 or less is shown as 0:00 with an empty bar.
                        if (seekPosition > 0)
                        {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatTime(seekPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up once and keeps it in the field; onStop clears the field so a later
     * call finds the view again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache's own status for the URI and falls back to defaultStatus when it is NONE
     * or the cache service is not bound. For example, with the cache holding DOWNLOADED for the
     * file, a Playing state shows DOWNLOADED; with NONE it shows PLAYING.
     */
    private CacheItem.CacheState resolveStatus(String uri, CacheItem.CacheState defaultStatus)
    {
        CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;

        return (status != CacheItem.CacheState.NONE) ? status : defaultStatus;
    }

    /**
     * -1 asks for the text color of the theme referenced by the toolbar_theme attribute; if that
     * attribute resolves to 0 the previous textColor is kept. The chosen color tints the play and
     * pause icons and colors the time, status, track and date texts, and views missing from the
     * layout are skipped.
     */
    private void applyTextColor(int toolbarTextColor)
    {
        if (toolbarTextColor == -1)
        {
            int attrRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (attrRef != 0)
            {
                int defaultColor
 = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrRef));

                textColor = defaultColor;
            }
        }
        else
        {
            textColor = toolbarTextColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(textColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);

        if (statusTextView != null)
        {
            statusTextView.setTextColor(textColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(textColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);

        if (trackTextView != null)
        {
            trackTextView.setTextColor(textColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);

        if (dateTextView != null)
        {
            dateTextView.setTextColor(textColor);
        }
    }

    /**
     * The service is started before binding so it keeps running after onStop unbinds. With a bind
     * already in place the seek bar is refreshed at once; otherwise onServiceConnected refreshes
     * it when the connection arrives.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);

        if (!audioBound)
        {
            audioBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshSeekBar();
        }
    }

    /**
     * Adds the item only when its id is not yet in the menu, so no entry appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the text and every other state shows its label. The view is cached
     * in statusView, which onStop clears.
     */
    private void setStatusText(CacheItem.CacheState status)
    {
        if (statusView == null)
        {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null)
        {
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY))
            {
                statusView.setText("");
            }
            else
            {
                String statusText = status.getLabel(this);

                statusView.setText(statusText);
            }
        }
    }

    /**
     * The bar is visible only while progress is below max: 40 of 100 shows it, 100 of 100 hides
     * it.
     */
    private void showDownloadProgress(int progress, int max)
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a service playback state onto the screen: Playing refreshes the seek bar and stops
     * blinking, Paused starts blinking, Stopped resets the bar to 0:00, and Preparing shows the
     * buffering text for a remote item that is not downloaded. The play and pause buttons are set
     * first for every state.
     */
    private void updatePlaybackState(AudioService.PlaybackState state)
    {
        setPlayingControls((state == AudioService.PlaybackState.Playing));

        if (state == AudioService.PlaybackState.Playing)
        {
            refreshSeekBar();
            stopBlink();
            setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            startBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            stopBlink();
            setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            stopBlink();

            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);

                if ((item != null) && (item.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri))))
                {
                    String status = getString(R.string.buffering);

                    setStatusMessage(status);
                }
            }
        }
    }

    /**
     * Writes a status for the URI to the cache, adding the live playback position when the service
     * is playing this screen's track. -1 marks that no position is known, in which case only the
     * status is stored.
     */
    private void saveCacheStatus(String uri, CacheItem.CacheState status)
    {
        if ((uri != null) && (audioCacheService != null) && (playlist != null))
        {
            int seekPosition = -1;

            if (isPlayingCurrentTrack())
            {
                seekPosition = audioService.getCurrentPosition();
            }

            if (seekPosition != -1)
            {
                audioCacheService.setLevelWithStatus(uri, seekPosition, status);
            }
            else
            {
                audioCacheService.setStatus(uri, status);
            }
        }
    }

    /**
     * Chooses how to play the shown track. Local files and assets are played at once, and for
     * remote items that are not live streams the cache decides: a downloaded file plays from the
     * cache, STREAM mode streams it, and any other mode starts a download when canDownload allows
     * it. Each play request is an intent to the audio service carrying the track index, player
     * type 2 and the seek bar position as start point.
     */
    private void play(PlayerType mode)
    {
        // isValidIndex must accept trackIndex. Otherwise nothing happens, including for index -1.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            // The bound service gets this playlist first, so the track index in the play intent
            // refers to it.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                if (!item.isLocalFile() && !item.isAsset())
                {
                    if (!item.isLiveStream() && item.isRemote())
                    {
                        if (audioCacheService != null)
                        {
                            if (audioCacheService.isDownloaded(item.uri))
                            {
                                Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                                // The seek bar position becomes the start point and is saved as
                                // the cache level, so a later visit resumes from there.
                                int seekPosition = getSeekPosition();

                                intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                                audioCacheService.setLevel(item.uri, seekPosition);
                                // The status shows STREAMING when the service is already streaming
                                // this same file, otherwise PLAYING.
                                setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAndBind(intent);
                                return;
                            }

                            if (mode == PlayerType.STREAM)
                            {
                                Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                                int seekPosition = getSeekPosition();

                                intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                                audioCacheService.setLevel(item.uri, seekPosition);
                                // In STREAM mode the status shows PLAYING when the service is
                                // already playing this file from the cache, otherwise STREAMING.
                                setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAndBind(intent);
                                return;
                            }

                            // Other modes download instead of playing; when the file is queued,
                            // downloading or playing, canDownload is false and the method returns
                            // without action.
                            if (canDownload(item.uri))
                            {
                                String uri = item.uri;

                                if ((uri != null) && (uri.length() > 0))
                                {
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        // The position is stored before the download starts, so
                                        // playback can resume from it once the file is in the
                                        // cache.
                                        audioCacheService.setLevel(item.uri, getSeekPosition());

                                        // A false return from download is reported with a toast;
                                        // either way the method ends here.
                                        if (!audioCacheService.download(uri, true))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }

                                        return;
                                    }

                                    // Without external storage nothing is downloaded and an error
                                    // toast is shown.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }

                                return;
                            }
                        }
                        else
                        {
                            // Remote items cannot be played through this path while the cache
                            // service is unbound, so only an error toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();

                    intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setLevel(item.uri, seekPosition);
                    }

                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                }
            }
        }
    }

    /**
     * Shows either the play or the pause button and points the buttons container at the matching
     * listener, so a tap on the container pauses while playing and plays otherwise. Views are
     * looked up once and kept in fields.
     */
    private void setPlayingControls(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the file is queued, downloading, downloaded or
     * playing; any other status, NONE included, allows a download.
     */
    private boolean canDownload(String uri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);

            return ((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING));
        }

        return false;
    }

    /**
     * Fills the screen for one playlist entry and makes it the shown track, while an index with no
     * item changes nothing. After the text fields it sets the seek bar range from the item
     * duration, restores the stored position, refreshes the menus and lines the controls up with
     * the service.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String relativeDateString = "";
                String dateString = item.date;

                // A parsed date is shown relative to now at minute resolution with abbreviated
                // units and months; a date DateParser cannot parse is shown as the raw string, and
                // an empty date hides the date view.
                if ((dateString != null) && (dateString.length() > 0))
                {
                    Date date = DateParser.parse(dateString);
                    Date now = new Date();

                    if (date != null)
                    {
                        relativeDateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        relativeDateString = dateString;
                    }
                }

                String author = "";

                TextView titleView = (TextView) findViewById(R.id.title_text);

                if (titleView != null)
                {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                String trackText = null;

                if ((this.trackIndex != -1) && (playlist != null))
                {
                    // The label is one-based: index 0 in a 12-item playlist is formatted with 1
                    // and 12.
                    trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (trackView != null)
                    {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackView != null)
                    {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);

                if ((relativeDateString != null) && (relativeDateString.length() > 0))
                {
                    if (dateView != null)
                    {
                        dateView.setText(relativeDateString);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateView != null)
                    {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);

                if (descriptionView != null)
                {
                    // A null description is replaced by the no_description text rather than
                    // leaving the previous track's text.
                    descriptionView.setText((description != null) ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                if (author.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(author);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshStatus(item.uri);

                // Only a track that is downloading keeps the progress bar; otherwise a bar left
                // over from the previous track is hidden.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // The seek bar max is duration * 1000, so a duration of 90 gives 90000, and the
                // total time text comes from formatSeconds. A duration of 0 or less leaves the
                // previous max and total time in place.
                if (item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The stored position is set after the max, so it is not cut to an older max.
                // syncWithService may then replace it with live values when the service plays
                // this track.
                restoreCachedPosition(item.uri);

                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                StringBuilder sb = new StringBuilder();
                sb.append("Podcast (").append(ResourceLookup.getName(this, podcastResourceId)).append(")");
            }
        }
    }

    /**
     * True when the bound service holds this playlist, whatever track or state it is in;
     * isPlayingCurrentTrack adds the check on the track index.
     */
    private boolean isPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isDownloading(String uri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);

            return (status == CacheItem.CacheState.DOWNLOADING);
        }

        return false;
    }

    /**
     * Compares the playlist's own current index with the shown track, without consulting the
     * service.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Used for the cancel entries, so a queued file can be cancelled as well as one already
     * downloading.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);

            return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
        }

        return false;
    }

    /**
     * The service's currentTrackIndex is compared, not the playlist's, so this reflects what the
     * service itself is playing.
     */
    private boolean isPlayingCurrentTrack()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Null or empty URIs never match, so the empty fallback of getCurrentUri never counts as the
     * current file.
     */
    private boolean isCurrentFile(String uri)
    {
        String currentUri = getCurrentUri();

        return ((uri != null) && (uri.length() > 0) && (uri.equals(currentUri)));
    }

    private CacheItem.CacheState getCacheStatus(String uri)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(uri);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * Marks the file PAUSED in the cache before sending the PAUSE action, and does nothing unless
     * the service is on the shown track of this playlist.
     */
    private void pausePlayback()
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean synced = (playlist.isSamePlaylist(servicePlaylist) && (audioService.currentTrackIndex == trackIndex));

            if (synced)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns 0 when the seek bar is missing, so play then starts from the beginning.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Shows free text such as byte counts, buffering or error messages, unlike setStatusText,
     * which maps a cache state to a label.
     */
    private void setStatusMessage(String statusText)
    {
        if (statusView == null)
        {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null)
        {
            statusView.setText(statusText);
        }
    }

    /**
     * Returns the shown track's URI, or an empty string when there is no playlist or no item at
     * trackIndex; the callers' non-empty checks keep that fallback from matching any broadcast.
     */
    private String getCurrentUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Leaves the text unchanged while the cache service is not bound.
     */
    private void refreshStatus(String uri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);

            setStatusText(status);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the seek bar to the position stored in the cache for the URI; a stored value of 0 or
     * less resets it to 0:00. Nothing changes while the cache service is unbound.
     */
    private void restoreCachedPosition(String uri)
    {
        if (audioCacheService != null)
        {
            int cachedPosition = audioCacheService.getPosition(uri);

            if (cachedPosition > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTime(TimeFormatter.formatTime(cachedPosition));
                }
            }
            else
            {
                resetSeekBar();
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Shows the go-to-current-track item when the service holds this playlist and its current
     * track is not the shown one, and invalidates the options menu only when the visibility flips.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = ((audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && (!isCurrentTrack()));

            if (isVisible != shouldBeVisible)
            {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state and hides all three
     * while the cache service or playlist is missing. menuItemAdded records any change so the
     * options menu is invalidated once, and only when something changed.
     */
    private void updateMenuItems()
    {
        String uri;
        AudioItem item;
        boolean menuItemAdded = false;

        if ((audioCacheService != null) && (playlist != null))
        {
            uri = getCurrentUri();
            item = playlist.getItem(trackIndex);

            // Download and cancel require a downloadable track that is not yet downloaded.
            // Delete requires a downloadable track that is downloaded.
            boolean isDownloadableTrack = ((item != null) && (item.isRemote()) && (!audioCacheService.isDownloaded(uri)));

            // For example, a remote file with status NONE shows download; once DOWNLOADING,
            // download hides and cancel shows; once downloaded, both hide and delete shows.
            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadableTrack && canDownload(uri);

                if (isVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    menuItemAdded = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadableTrack && isDownloading(uri);

                if (isVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuItemAdded = true;
                }
            }

            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (item != null) && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri());

                if (isVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    menuItemAdded = true;
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    menuItemAdded = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    menuItemAdded = true;
                }
            }

            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    menuItemAdded = true;
                }
            }
        }

        if (menuItemAdded)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Lines the controls up with the service when it is on the shown track of this playlist, using
     * the same state mapping as updatePlaybackState except that Stopped also restores the stored
     * position after zeroing the bar. When the service is elsewhere the play button shows and
     * blinking stops.
     */
    private void syncWithService()
    {
        if (isPlayingCurrentTrack())
        {
            setPlayingControls(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing)
            {
                refreshSeekBar();
                stopBlink();
                setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                startBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                restoreCachedPosition(getCurrentUri());
                stopBlink();
                setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                stopBlink();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if ((item != null) && (item.isRemote()))
                    {
                        boolean downloaded = ((audioCacheService != null) && audioCacheService.isDownloaded(item.uri));

                        if (!downloaded)
                        {
                            String status = getString(R.string.buffering);

                            setStatusMessage(status);
                        }
                    }
                }
            }
        }
        else
        {
            setPlayingControls(false);
            stopBlink();
        }
    }

    /**
     * Zeroes the progress and the time label but leaves the seek bar max as it was.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call, unlike getSeekBar. When the service is prepared
     * and on the shown track, max, position and total time come from the service and
     * progressUpdater starts if it plays; otherwise the position comes from the cache. It also
     * installs the drag listener and sets the play and pause buttons.
     */
    private void refreshSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null))
        {
            boolean synced = (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)));

            if (audioService.isPrepared() && synced)
            {
                seekBar.setMax(audioService.getDuration());

                int seekPosition = audioService.getCurrentPosition();

                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration > 0)
                {
                    setTotalTime(TimeFormatter.formatTime(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                AudioItem item = null;

                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }

                if ((audioCacheService != null) && (item != null))
                {
                    int seekPosition = audioCacheService.getPosition(item.uri);

                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // User drags seek the service only when it is on this track; the label and the cached
            // level are updated either way, so a drag while stopped sets where the next play
            // starts, since play reads the seek bar position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && (audioService != null))
                    {
                        boolean synced = (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex)));

                        if (synced)
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null)
                        {
                            audioCacheService.setLevel(getCurrentUri(), progress);
                        }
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

            // The pause button shows only when the service is playing this screen's track.
            setPlayingControls(audioService.isPlaying() && synced);
        }
    }

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once currentTimeView has been looked up; the text is made visible so stopping
     * between ticks cannot leave it hidden.
     */
    private void stopBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1586779476_4a4b65a158_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        // The activity is finished before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    /**
     * Inflates the episode controls into the music_controls stub, wires the play, pause and
     * container views to their listeners and to the long-press menu, looks up the podcast resource
     * id by name, loads the content ad, routes the volume keys to the music stream and applies the
     * theme text color. A saved "Track" index is read back here, and onStart shows it once the
     * playlist is taken from the manager.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586779476_4a4b65a158_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated layout keep its own id instead of receiving a new one.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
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

        if (podcastResourceId == -1)
        {
            podcastResourceId = ResourceLookup.getId(this, "com.callara.Podcast_1586779476_4a4b65a158");
        }

        if (savedState != null)
        {
            // getInt returns 0 when the bundle has no "Track" key.
            trackIndex = savedState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1586779476_4a4b65a158_PlaylistManager.getCurrentPlaylist();
                showTrack(requestedTrack);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyTextColor(-1);
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views. For a remote track that is
     * not downloaded it offers download, cancel and stream according to the cache status, plus
     * pause and stop when the service plays this track; for other tracks it offers play, pause and
     * stop. Rewind appears once the seek bar is past 0 and delete once the file is downloaded, and
     * only the header is set while the cache service or playlist is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if ((item != null) && (item.isRemote()) && (!audioCacheService.isDownloaded(getCurrentUri())))
            {
                if (downloadAllowed && canDownload(getCurrentUri()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                boolean canStream = false;

                if (audioCacheService != null)
                {
                    CacheItem.CacheState status = audioCacheService.getStatus(uri);

                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = ((status != CacheItem.CacheState.STREAMING) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED));
                }

                if (canStream)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying()))
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // With no service bound isPlayingCurrentTrack is false, so play is always added in
                // this branch.
                if (audioService == null)
                {
                    if (!isPlayingCurrentTrack() || (!audioService.isPlaying()))
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isPlayingCurrentTrack() || (!audioService.isPlaying()))
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying()))
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            if (seekBar != null)
            {
                if (seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            if (audioCacheService.isDownloaded(getCurrentUri()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items the visibility methods toggle;
     * these fields stay null until the menu exists, so updateMenuItems and updateGotoTrackItem
     * skip them before that. The share item is forced into the toolbar when showShare is true and
     * removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare)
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibilities on each invalidation. Go-to-track shows when the service holds this
     * playlist and its current index is set and differs from the shown track. The download items
     * follow the rules of updateMenuItems, except that cancel also covers a queued file, and all
     * three are hidden unless downloadAllowed is set and the cache service and playlist are
     * present.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(samePlaylist && (currentTrack != -1) && (currentTrack != trackIndex));
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadAllowed && (audioCacheService != null) && (playlist != null))
        {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadableTrack = ((item != null) && (item.isRemote()) && (!audioCacheService.isDownloaded(uri)));

            if (downloadItem != null)
            {
                downloadItem.setVisible(isDownloadableTrack && canDownload(uri));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isDownloadableTrack && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles a relaunch of this screen: the manager's playlist replaces the current one when it
     * exists, and a TRACK_INDEX other than -1 is shown. setIntent makes a later onStart read the
     * new extras as well.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist currentPlaylist = Podcast_1586779476_4a4b65a158_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }

            int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

            if (requestedTrack != -1)
            {
                showTrack(requestedTrack);
            }
        }
    }

    /**
     * Only share and preferences leave the switch with an intent to start; every other handled
     * item does its work and returns true, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.share:
                // The share text falls back to the screen title when no playlist is loaded; with a
                // playlist but no item at trackIndex it becomes empty.
                String audioItemInfo = "";
                String pageTitle = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null)
                    {
                        String currentItemTitle = currentItem.title;
                        String currentItemAuthor = currentItem.artist;
                        String currentItemNarrator = currentItem.album;
                        String currentItemDate = currentItem.date;

                        boolean isAuthor = ((currentItemAuthor != null) && (currentItemAuthor.length() > 0));
                        boolean isNarrator = ((currentItemNarrator != null) && (currentItemNarrator.length() > 0));
                        boolean hasDate = ((currentItemDate != null) && (currentItemDate.length() > 0));

                        audioItemInfo = currentItemTitle;

                        // The share text is built as title (artist, album, date) followed by
                        // the URI, and only the parts present are included. For example, a title
                        // with a date only becomes "Title (date) uri".
                        if (isAuthor || isNarrator || hasDate)
                        {
                            audioItemInfo += " (";

                            // An artist and album without a date give "Title (Artist, Album) uri".
                            // A date DateParser cannot parse adds nothing, so a date-only item
                            // with such a date yields "Title () uri".
                            if (isAuthor)
                            {
                                audioItemInfo += currentItemAuthor;

                                if (isNarrator)
                                {
                                    audioItemInfo += ", " + currentItemNarrator;
                                }

                                if (hasDate)
                                {
                                    Date date = DateParser.parse(currentItemDate);

                                    if (date != null)
                                    {
                                        audioItemInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (isNarrator)
                            {
                                audioItemInfo += currentItemNarrator;

                                if (hasDate)
                                {
                                    Date date = DateParser.parse(currentItemDate);

                                    if (date != null)
                                    {
                                        audioItemInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(currentItemDate);

                                if (date != null)
                                {
                                    audioItemInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            audioItemInfo += ")";
                        }

                        audioItemInfo += " ";
                        audioItemInfo += currentItem.uri;
                    }

                    pageTitle = audioItemInfo;
                }

                // The text goes out as plain text through ACTION_SEND, wrapped in the listening_to
                // string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.rewind:
                // Rewind seeks the service to 0 and stores level 0 for the playlist's current
                // item, which may differ from the shown track; the seek bar moves only when the
                // service is on the shown track.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                        {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;

            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case R.id.download:
                // Uses the bound cache service when present; otherwise the same request is sent as
                // a DOWNLOAD intent with AUTOPLAY set to false.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case R.id.cancel_download:
                // Cancelling needs the bound cache service; without it the item does nothing.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(getCurrentUri());
                }
                else
                {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;

            // Shows the playlist's current track, or toasts no_current_track when its index is -1
            // and error_no_playlist when no playlist is loaded.
            case R.id.goto_current_track:
                int errorStringId = 0;

                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                        return true;
                    }
                    else
                    {
                        errorStringId = R.string.no_current_track;
                    }
                }
                else
                {
                    errorStringId = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Handles the long-press ids 11 to 19. Download-and-play builds a PendingIntent that replays
     * the shown track and hands it to the cache service, or sends it inside a DOWNLOAD intent with
     * AUTOPLAY true. Play, stream and a started download-and-play break out of the switch; the
     * other ids return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;

        switch (menuItem.getItemId())
        {
            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        // A fresh request code from IdGenerator is passed so the PendingIntent is
                        // not matched to one created earlier with the same code.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast_1586779476_4a4b65a158.buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);

                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        }
                        else
                        {
                            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        break;
                    }
                }

                return true;

            case 12: // download
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case 13: // cancel download
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;

            case 19: // delete
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(getCurrentUri());
                }
                else
                {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;

            // Play uses the mode from preferences while stream forces STREAM; both go through play
            // and its checks.
            case 15: // play
                play(playerType);
                break;

            case 14: // stream
                play(PlayerType.STREAM);
                break;

            case 16: // pause
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }

                return true;

            case 17: // stop
                if (isPlaylistPlaying())
                {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case 18: // rewind
                // Same steps as the rewind options item: seek the service to 0, store level 0 for
                // the playlist's current item and move the seek bar only when the service is on
                // the shown track.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                        {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null)
                    {
                        if (isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    return true;
                }

                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate and shown again by onStart after a recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * A background color of -1 leaves the controls and header backgrounds as they are; the text
     * color is applied either way, with -1 falling back to the theme color inside applyTextColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor)
    {
        if (swatchBgColor != -1)
        {
            themeColor = swatchBgColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(themeColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);

            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(themeColor);
            }
        }

        applyTextColor(swatchTextColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Takes the playlist from the manager when none is held, shows the saved or requested track,
     * reads the default play mode, binds both services, registers the three receivers and
     * refreshes the seek bar. Flags and null checks guard the bind and register steps, so a second
     * onStart without an onStop in between binds and registers nothing twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast_1586779476_4a4b65a158_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int requestedTrack;

            // A track already chosen, from saved state or an earlier start, takes precedence over
            // the intent's TRACK_INDEX.
            if (trackIndex != -1)
            {
                requestedTrack = trackIndex;
                showTrack(requestedTrack);
            }
            else
            {
                Intent intent = getIntent();

                if (intent != null)
                {
                    requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

                    if (requestedTrack != -1)
                    {
                        showTrack(requestedTrack);
                    }
                }
            }
        }

        // Read on every start, so a change made on the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding)
        {
            audioBinding = true;

            // The audio service is bound but not started here; startService runs for it only from
            // the play, pause and stop actions.
            Intent startServiceIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            startServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // The cache service is started as well as bound, with BIND_IMPORTANT added to the bind
            // flags.
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // When the cache stays bound across starts, the cache file selection done in
            // audioCacheConnection is repeated.
            if (audioCacheService != null)
            {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1586779476_4a4b65a158_cache.dat");
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");

            serviceFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.callara.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // The audio service field is still null at this point, so this call only looks up the seek
        // bar view; the full refresh comes from onServiceConnected.
        refreshSeekBar();
    }

    /**
     * Saves the cache, unbinds both services, unregisters the three receivers and clears the
     * cached status and seek bar views, so they are looked up again on the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving runs before unbinding, while audioCacheService still refers to the bound service.
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioBound || audioBinding)
        {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The blink restarts when the service reconnects paused on this track.
        stopBlink();

        statusView = null;
        seekBar = null;
    }
}
