/*
 * Shows a single podcast episode from a shared playlist and lets the user play, pause, seek,
 * stream, download or delete its audio. onStart binds two services: AudioService for playback and
 * AudioCacheService for downloaded files, statuses and saved seek positions. It also registers
 * three local broadcast receivers, and onStop undoes all of this. The receivers turn playback,
 * download and cache events into seek bar, status text and menu updates, and most of them drop
 * events whose URI is not the shown episode's. The field trackIndex picks the shown item in the
 * playlist, and loadTrack fills the views from it. Positions are stored through setLevel, so an
 * episode reopens where it was left.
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

import com.callara.AudioService.PlaybackState;

import java.util.Date;

/**
 * Views are looked up lazily and cached in fields. onStop clears statusText and seekBar, so those
 * two are looked up again after a restart. Service references are only valid between a connection
 * callback and onStop, which is why nearly every helper checks them for null first.
 */
public class Podcast38343_Episode extends AndromoActivity {

	/**
	 * The play and pause buttons share one slot. updateControlButtons shows exactly one of them,
	 * and buttonsView is the clickable container around them.
	 */
	private ImageButton	playButton;
	private ImageButton	pauseButton;
	private View buttonsView;
	
	/**
	 * Stays -1 until onCreate resolves it by name through ResourceLookup.
	 */
	int podcastId = -1;
	
    /**
     * A static helper shared by every instance of this activity; it is only used to answer
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
	
    /**
     * Taken from Podcast38343_PlaylistManager, or replaced by the service's own instance when both
     * describe the same playlist, so that the current index and playback state are shared. It is
     * null until onStart, onNewIntent or the audio connection supplies one.
     */
    private Playlist playlist;

	/**
	 * -1 means no track is loaded. Only loadTrack sets it, and only for an index the playlist
	 * resolves to an item. It is saved under the key "Track".
	 */
	private int trackIndex = -1;
	private int toolbarColor;
	private boolean showShareItem = true;
	/**
	 * Reread from PodcastPreferences on every onStart. The play button and context entry 15 pass
	 * it to startPlayback, which uses it to choose between streaming and downloading a remote file
	 * that is not yet cached.
	 */
	private PlayerType playMode = PlayerType.STREAM;
   	/**
   	 * Runs the delayed status restore after a cached file is deleted. It lives on the main thread,
   	 * so its runnables may touch views.
   	 */
   	private final Handler handler = new Handler();
   	/**
   	 * Gates the download entries of the context menu and the visibility of the download, cancel
   	 * and delete options items in onPrepareOptionsMenu.
   	 */
   	private static boolean downloadsEnabled = false;
   	private MenuItem gotoTrackItem; 
   	private MenuItem downloadItem;
   	private MenuItem cancelDownloadItem;
   	private MenuItem deleteItem;
   	private ProgressBar downloadProgressBar;
   	/**
   	 * An ARGB tint applied to the controls and header texts. It is replaced by the theme's toolbar
   	 * text colour or by the swatch contrast colour in applyToolbarColor.
   	 */
   	private int toolbarTint = 0xDFFFFFFF;

   	
   	private SeekBar seekBar;
   	private TextView currentTimeText;
   	private TextView totalTimeText;
   	private TextView statusText;
	/**
	 * Set only once onServiceConnected has obtained a non-null service, and cleared by
	 * onServiceDisconnected and onStop.
	 */
	private boolean audioServiceBound;
	private AudioService audioService;
	
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Mark a bindService call that has not yet produced a connection callback, so onStart and
	 * startAndBindAudio do not bind twice. onStop also uses audioBindRequested to unbind a
	 * connection that was requested but never completed.
	 */
	private boolean audioBindRequested, cacheBindRequested;

	/**
	 * Handles cache broadcasts. Apart from LOADED, every branch compares the broadcast URI with
	 * getCurrentFileUrl and ignores other episodes. Because getCurrentFileUrl returns "" when
	 * nothing is loaded and empty URIs are rejected first, no event matches while no track is
	 * shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String intentAction = intent.getAction();
        	// LOADED names a cache data file rather than an episode. Only the two files this
        	// activity selects and preloads on the cache service trigger a menu refresh, because
        	// only then can the download and delete items change.
        	if ("com.callara.AudioCache.broadcast.LOADED".equals(intentAction)) {
	        	String relativeFilename = intent.getStringExtra("com.callara.extra.FILENAME");
	        	if (relativeFilename != null) {
	        		if (relativeFilename.equals("audio_cache.dat") || relativeFilename.equals("Podcast38343_cache.dat"))
	        			updateMenuItems();
	        	}
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
	           	String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(getCurrentFileUrl())) {
    	 				updateMenuItems();
	            	}
	            }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
            		   "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
            	String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(getCurrentFileUrl())) {
            			// A finished download or a file already in the cache ends any progress
            			// display and makes the delete item available, so the bar is hidden before
            			// the menu and status are refreshed.
            			hideDownloadProgress();
            			updateMenuItems();
            			setStatusText(CacheItem.CacheState.DOWNLOADED);
            			// isCurrentTrackPlaying returns false whenever audioService is null, so
            			// getCurrentPosition on the next line is only reached with a bound
            			// service.
            			if (audioCacheService != null && playlist != null) {
            				// -1 means this track is not in the player, so only the status is
            				// stored, not a position.
            				int level = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
    						// Example: the episode is playing at 42000 ms, so the position and the
    						// DOWNLOADED status are stored together. When it is not the service's
    						// track, only the status changes and any saved position is kept.
    						if (level != -1)
    							audioCacheService.setLevelWithStatus(fileUri, level, CacheItem.CacheState.DOWNLOADED);
    						else
    							audioCacheService.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
            			}
	            	}
            	}
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(intentAction)) {
        		String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
    			if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(getCurrentFileUrl())) {
            			// The "deleted" message stays visible for 4.5 seconds. After that the
            			// runnable replaces it with a status computed from the live state at that
            			// time.
            			setStatusMessage(context.getString(R.string.status_deleted));
            			if (handler != null) {
	        				handler.postDelayed(new Runnable() {
	        					public void run() {
	        						// The services are checked again inside the runnable because
	        						// onStop may have cleared them during the delay. The order of
	        						// precedence is playing, then paused, then the cache's stored
	        						// status.
	        						if (audioService != null) {
	        							if (audioService.isPlaying())
	        								setStatusText(CacheItem.CacheState.PLAYING);
	        							else if (audioService.isPaused())
	        								setStatusText(CacheItem.CacheState.PAUSED);
	        							else if (audioCacheService != null)
	        								setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
	        						} else if (audioCacheService != null)
	        							setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
	        						updateMenuItems();
	        					}
	        				}, 4500);
            			}
            			Toast.makeText(Podcast38343_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            		}
            	}
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
        		String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(getCurrentFileUrl())) {
            			setStatusText(CacheItem.CacheState.CANCELLED);
            			updateMenuItems();
	            	}
            	}
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(intentAction)) {
            	String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(getCurrentFileUrl())) {
            			String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
        				if (errorMessage != null && errorMessage.length() > 0)
        	        		setStatusMessage(context.getString(R.string.error_message, errorMessage));
        	        	else
        	        		setStatusText(CacheItem.CacheState.ERROR);
            			updateMenuItems();
		           	}
				}
			} else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
				String relativeFilename = intent.getStringExtra("com.callara.extra.FILE");
			   	if (relativeFilename != null && relativeFilename.length() > 0) {
			   		// STATUS_CHANGE sends the episode URI under the FILE extra rather than
			   		// FROM_URI, but it is matched against the current URL in the same way.
			   		if (relativeFilename.equals(getCurrentFileUrl())) {
			   			String statusText = intent.getStringExtra("com.callara.extra.STATUS");
			   			if (statusText != null) {
			   				// Enum.valueOf throws IllegalArgumentException for a name that matches
			   				// no constant, so senders must put an exact CacheState constant name
			   				// in the STATUS extra.
			   				CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
	            			setStatusText(status);
	            			updateMenuItems();
			   			}
			   		}
			   	}
            }
        }
	}
	
	/**
	 * Handles playback broadcasts from AudioService. It applies state only when that state belongs
	 * to the episode shown here; otherwise it puts the controls back to their idle play look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String intentAction = intent.getAction();
        	if ("com.callara.broadcast.STATE_CHANGED".equals(intentAction)) {
	        	String state = intent.getStringExtra("com.callara.extra.STATE");
	        	int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
	        	AudioItem currentItem = intent.<AudioItem>getParcelableExtra("com.callara.extra.CURRENT_ITEM");
	        	// Player type 2 is the value this activity writes into its own intents and onto
	        	// the service. A state change counts only if the service uses that type, the
	        	// playlist's current index is the shown track, and the broadcast item is that same
	        	// item. Any other state, for example another episode starting, resets the seek
	        	// bar, shows the play button and stops the blinking time.
	        	if (playerType == 2 && playlist != null && currentItem != null
	        			&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
	        		applyPlaybackState(PlaybackState.valueOf(state));
	        		// Once the shown track starts playing, the go-to-current-track item may need
	        		// to change, so its visibility is recomputed.
	        		if (PlaybackState.valueOf(state) == PlaybackState.Playing)
	        			updateGotoItem();
	        	} else {
	        		resetSeekBar();
	        		updateControlButtons(false);
	        		stopBlinking();
	        	}
	        } else if ("com.callara.broadcast.POSITION_CHANGED".equals(intentAction)) {
	        	String fileUri = intent.getStringExtra("com.callara.extra.FILE");
	        	// isCurrentFile rejects null and empty URIs, so a POSITION_CHANGED broadcast
	        	// without a FILE extra has no effect.
	        	if (isCurrentFile(fileUri)) {
	        		int pos = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
	        		if (getSeekBar() != null) {
	        			// The progress is in the same milliseconds unit that loadTrack uses for
	        			// the bar maximum. It is also stored as the cache level, so the position
	        			// survives leaving the screen.
	        			seekBar.setProgress(pos);
		        		setCurrentTime(TimeFormatter.formatTime(pos));
	        		}
	        		if (audioCacheService != null)
    					audioCacheService.setLevel(fileUri, pos);
	        	}
	        } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
	        } else if ("com.callara.broadcast.TRACK_CHANGED".equals(intentAction)) {
	        	int currentTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
	        	// The activity follows the service to a new track only while the service plays
	        	// this same playlist; a track change in another playlist leaves the shown episode
	        	// alone.
	        	if (currentTrackIndex != trackIndex && isServicePlayingPlaylist())
	        		loadTrack(currentTrackIndex);
	        } else if ("com.callara.broadcast.ERROR".equals(intentAction)) {
	        	// Errors are shown only while the service is bound, because an error from an
	        	// unbound player cannot be tied to this screen.
	        	if (audioService != null) {
	        		setStatusText(CacheItem.CacheState.ERROR);
				} 
	        }
		}
	}
	
	/**
	 * Handles download progress from the file downloader, again only for the shown episode's URI.
	 * Each event rewrites the status text and updates or hides the thin progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String intentAction = intent.getAction();
        	if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
	           	String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(getCurrentFileUrl())) {
            			long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
						// A total of 0 means the size is unknown. In that case only the downloaded
						// byte count is shown and the bar is left as it was. With a known total,
						// the bar's maximum and progress are both scaled through
						// TimeFormatter.toProgressValue so that they fit in ints.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							int iprogress = TimeFormatter.toProgressValue(progress);
							int itotal = TimeFormatter.toProgressValue(total);
							if (downloadProgressBar == null)
								downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgressBar != null) {
								downloadProgressBar.setMax(itotal);
								downloadProgressBar.setProgress(iprogress);
								// The bar hides itself once progress reaches the total. For
								// example, a scaled progress equal to a scaled total gives GONE.
								downloadProgressBar.setVisibility(iprogress < itotal ? View.VISIBLE : View.GONE);
							}
						} else
							setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
						// This is called on every progress event; updateMenuItems only invalidates
						// the menu when a visibility really changes.
						updateMenuItems();
	            	}
            	}
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
        		String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(getCurrentFileUrl())) {
            			setStatusText(CacheItem.CacheState.CANCELLED);
            			hideDownloadProgress();
            			updateMenuItems();
	            	}
            	}
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(intentAction)) {
            	String fileUri = intent.getStringExtra("com.callara.extra.FROM_URI");
            	if (fileUri != null && fileUri.length() > 0) {
            		if (fileUri.equals(getCurrentFileUrl())) {
            			String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
        				if (errorMessage != null && errorMessage.length() > 0)
        	        		setStatusMessage(context.getString(R.string.error_message, errorMessage));
        	        	else
        	        		setStatusText(CacheItem.CacheState.ERROR);
        	        	hideDownloadProgress();
        	        	updateMenuItems();
		           	}
				}
			}
        }
	}

	// State Methods
	
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Example: with no cache service bound, the status stays NONE and defaultStatus is returned.
	 * With a service that reports DOWNLOADED, that status wins over the default.
	 */
	private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(fileUri);
		if (status == CacheItem.CacheState.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * -1 means "take the text colour of the toolbar theme". If the theme attribute is missing (0),
	 * toolbarTint keeps its previous value. Any other value is used as given. The views are looked
	 * up fresh each time because the method also runs from onToolbarSwatchReady.
	 */
	private void applyToolbarColor(int contrasterTextColor) {
		if (contrasterTextColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				contrasterTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarTint = contrasterTextColor;
			}
		} else
			toolbarTint = contrasterTextColor;
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(toolbarTint);			
		TextView filenameText = (TextView)findViewById(R.id.status_text);
		if (filenameText != null)
			filenameText.setTextColor(toolbarTint);
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(toolbarTint);
		TextView titleText = (TextView)findViewById(R.id.track_text);
		if (titleText != null)
			titleText.setTextColor(toolbarTint);
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(toolbarTint);		
	}	

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38343_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * The "material" key is passed to the shared navigation helper, which decides whether the
	 * parent screen can be navigated to.
	 */
	@Override
	protected boolean isParentReachable() {
		return Podcast38343_Episode.activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	// Service Methods
	
	private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int titleResourceId) {
		if (menu.findItem(menuItemId) == null)
			menu.add(Menu.NONE, menuItemId, Menu.NONE, titleResourceId);
	}
	
	/**
	 * startService always delivers the PLAY intent, even when the service is already bound. When
	 * it is already bound, no onServiceConnected will follow, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAndBindAudio(Intent audioIntent) {
		startService(audioIntent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			updateSeekBar();
	}
	
	// Audio Cache Methods

	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}		
	}
		
	/**
	 * Free text, used for progress, error, buffering and deletion messages that no CacheState
	 * label covers.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}
	
	/**
	 * Picks how to play the shown item. Local files, assets and live streams are sent straight to
	 * the service. A remote file plays from the cache if it is downloaded, is streamed in STREAM
	 * mode, and otherwise is queued for download when canDownload allows it. In each playing
	 * branch the seek bar's progress is sent as SEEK_TO and stored as the level, so playback
	 * starts where the bar shows.
	 */
	private void startPlayback(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Setup service
			if (audioService != null) {
				// When already bound, the service gets the playlist and player type before the
				// PLAY intent arrives. When it is not bound, only the intent's extras carry the
				// track index and type.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			// Start playback
			Intent audioIntent;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
					audioIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int progress = getSeekProgress();
					audioIntent.putExtra("com.callara.extra.SEEK_TO", progress);
					if (audioCacheService != null)
						audioCacheService.setLevel(item.uri, progress);
					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBindAudio(audioIntent);
				} else if (!item.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							audioIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							audioIntent.putExtra("com.callara.extra.SEEK_TO", progress);
							audioCacheService.setLevel(item.uri, progress);
							// The label is STREAMING only if the service's current item is this
							// file and is still streaming; otherwise it is PLAYING.
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAndBindAudio(audioIntent);
						} else if ((mode == PlayerType.STREAM)) {
							audioIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							audioIntent.putExtra("com.callara.extra.SEEK_TO", progress);
							audioCacheService.setLevel(item.uri, progress);
							// The reverse choice: the status is PLAYING if the service reports it
							// is playing a cached copy of this file, and STREAMING otherwise.
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
							startAndBindAudio(audioIntent);
						} else if (canDownload(item.uri)) {
							String fromUri = item.uri;
							if (fromUri != null && fromUri.length() > 0) {
								// Downloads need external storage. Without it nothing is queued
								// and only a toast is shown.
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setLevel(item.uri, getSeekProgress());
									// The seek position is saved before the download is queued, so
									// playback can start there once the file is ready. A false
									// result means the download did not start.
									if (!audioCacheService.download(fromUri, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}			
				}
			}
		}
	}
	
	/**
	 * Returns false without a cache service. Otherwise it is true unless the file is already
	 * queued, downloading, downloaded or playing; for example, CANCELLED or ERROR allows a new
	 * download.
	 */
	private boolean canDownload(String fileUri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
			if (status != CacheItem.CacheState.QUEUED && 
				status != CacheItem.CacheState.DOWNLOADING && 
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING)
				result = true;
		}
		return result;
	}
	
	/**
	 * Compares the playlist's current index, meaning the track the player is on, with the shown
	 * track. It does not consult the service itself.
	 */
	private boolean isOnCurrentTrack() {
		boolean result = false;
		if (playlist != null) {
			if (playlist.getCurrentIndex() == trackIndex)
				result = true;
		}
		return result;
	}
	
	/**
	 * Used by the context menu and onPrepareOptionsMenu to offer cancel while a download is
	 * waiting as well as while it runs.
	 */
	private boolean isQueuedOrDownloading(String fileUriValue) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(fileUriValue);
			if (status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING)
				result = true;
		}
		return result;
	}
	
	/**
	 * A narrower test than isQueuedOrDownloading. updateMenuItems uses it, so a queued but not yet
	 * running download does not show the cancel item there.
	 */
	private boolean isDownloading(String fileUri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
			if (status == CacheItem.CacheState.DOWNLOADING)
				result = true;
		}
		return result;
	}
	
	/**
	 * True when the service holds the same playlist and its current track is the shown one,
	 * whether that track is playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean currentTrackPlaying = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.currentTrackIndex == trackIndex)
					currentTrackPlaying = true;
			}
		}
		return currentTrackPlaying;
	}
	
	/**
	 * True when the service holds the same playlist, whatever its current track is.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean servicePlayingPlaylist = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
				servicePlayingPlaylist = true;	
		}
		return servicePlayingPlaylist;
	}
	
	/**
	 * Null and empty URIs never match, which also keeps the "" returned by getCurrentFileUrl from
	 * matching anything.
	 */
	private boolean isCurrentFile(String relativeUri) {
		boolean result = false;
		if (relativeUri != null && relativeUri.length() > 0) {
			if (relativeUri.equals(getCurrentFileUrl()))
				result = true;
		}
		return result;
	}
	
	/**
	 * NONE stands for "no cache service" as well as "unknown file".
	 */
	private CacheItem.CacheState getCacheState(String fileUriValue) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null)
			cacheState = audioCacheService.getStatus(fileUriValue);
		return cacheState;
	}
	
	/**
	 * Only pauses when the service is on the shown track, using the same test as
	 * isCurrentTrackPlaying. The cache status is set to PAUSED before the PAUSE intent is sent, so
	 * the stored status is already correct when the state broadcast arrives.
	 */
	private void pausePlayback() {
		boolean currentTrackPlaying = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.currentTrackIndex == trackIndex)
					currentTrackPlaying = true;				
			}
		}
		if (currentTrackPlaying) {
			if (audioCacheService != null) 
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			Intent audioIntent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(audioIntent);
		}
	}
	
	/**
	 * Gives 0 when the bar is not in the layout, which makes playback start from the beginning.
	 */
	private int getSeekProgress() {
		int result = 0;
		if (getSeekBar() != null)
			result = seekBar.getProgress();
		return result;
	}
	
	/**
	 * Returns "" when there is no playlist or trackIndex does not resolve to an item, for example
	 * when it is -1.
	 */
	private String getCurrentFileUrl() {
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				result = item.uri;
		}
		return result;
	}
	
	/**
	 * Does nothing without a cache service, so the previous status text stays.
	 */
	private void refreshCacheState(String fileUri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(fileUri));
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgressBar != null)
			downloadProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * A stored position above 0 is restored onto the bar and the time text. Zero or a negative
	 * value resets both. Nothing changes when the cache service is not bound.
	 */
	private void restoreSavedProgress(String fileUri) {	
		if (audioCacheService != null) {
			int level = audioCacheService.getPosition(fileUri);
			if (level > 0 && getSeekBar() != null) {
				seekBar.setProgress(level);
				setCurrentTime(TimeFormatter.formatTime(level));
			} else
				resetSeekBar();
		}
	}
	
	/**
	 * The item is visible when the service plays this playlist but its current track differs from
	 * the one shown. The menu is invalidated only when the visibility actually flips.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean doItem = gotoTrackItem.isVisible();
			boolean playing = false;
			if (audioService != null && trackIndex != -1) {
				if (isServicePlayingPlaylist() && !isOnCurrentTrack())
					playing = true;	
			}
			if (doItem != playing) {
				gotoTrackItem.setVisible(playing);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String totalTime) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}
	
	/**
	 * Computes the three download items and invalidates the menu at most once. Invalidating makes
	 * the framework call onPrepareOptionsMenu, which recomputes these items again under
	 * downloadsEnabled. Without a cache service or a playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean needsInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String fileUriValue = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// isSample means a remote item that is not downloaded. Only such items can offer
			// download or cancel.
			boolean isSample = (audioItem != null ? audioItem.isRemote() && !audioCacheService.isDownloaded(fileUriValue)	: false);	
			if (downloadItem != null) {
				boolean doItem = downloadItem.isVisible();
				boolean playing = false;
				if (isSample && canDownload(fileUriValue))  {
					playing = true;	
				}
				if (doItem != playing) {
					needsInvalidate = true;
					downloadItem.setVisible(playing);
				}
			}
			if (cancelDownloadItem != null) {
				boolean doItem = cancelDownloadItem.isVisible();
				boolean playing = false;
				if (isSample && isDownloading(fileUriValue)) {
						playing = true;	
				}
				if (doItem != playing) {
					needsInvalidate = true;
					cancelDownloadItem.setVisible(playing);
				}
			}
			if (deleteItem != null) {
				boolean doItem = deleteItem.isVisible();
				boolean isFileInCache = false;
				// Delete depends only on whether the file is in the cache, whatever kind the item
				// is.
				if (audioCacheService.isDownloaded(fileUriValue)) {
					isFileInCache = true;	
				}
				if (doItem != isFileInCache) {
					needsInvalidate = true;
					deleteItem.setVisible(isFileInCache);
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				needsInvalidate = true;
				downloadItem.setVisible(false);				
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				needsInvalidate = true;
				cancelDownloadItem.setVisible(false);				
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				needsInvalidate = true;
				deleteItem.setVisible(false);				
			}
		}
		if (needsInvalidate)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * An index that getItem does not resolve to an item is ignored, and trackIndex and the views
	 * keep their values. Otherwise the order is: text fields, then cache state, duration, saved
	 * position, menus, and finally the playback UI. The playback UI comes last so the live
	 * position from the service can override the stored one.
	 */
	private void loadTrack(int desiredTrackIndex) {
		if (playlist != null) {
			// Load item for track
			AudioItem item = playlist.getItem(desiredTrackIndex);
			if (item != null) {
				trackIndex = desiredTrackIndex;
		
				String title = item.title;
				String description = item.description;
				String dateText = "";
				
				if (item.date != null && item.date.length() > 0) {
					// When DateParser cannot parse the date, the raw string is shown as it is.
					Date date = DateParser.parse(item.date);
					Date today = new Date();
					if (date != null) {
						// The date is shown as a span relative to now, at minute resolution, with
						// abbreviated units and months.
						CharSequence charSequence = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateText = charSequence.toString();
					} else {
						dateText = item.date;
					}
				}
				
				// Episode Title
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);

				// Track Position
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is 1-based. Example: trackIndex 2 in a playlist of 10 passes 3
					// and 10 to the x_of_y string.
					String trackPositionText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackPositionText);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}
				
				// Episode Date
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}
				
				// Episode Description
				TextView descText = (TextView)findViewById(R.id.description_text);
				if (descText != null)
					descText.setText(description == null ? getString(R.string.no_description) : description);
				
				// Artist
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artistStr = "";
				if (artistStr.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artistStr);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
							
				// Cache State
				refreshCacheState(item.uri);
				// The download progress bar is kept only while this file is downloading, so
				// switching tracks does not leave another file's progress visible.
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
					hideDownloadProgress();
				
				// Duration
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				// Restore position
				restoreSavedProgress(item.uri);
				// Menu
				updateGotoItem();
				updateMenuItems();
				// Play Item State
				syncPlaybackUi();
				// Analytics
				getActivityTitleForAnalytics();
				String activityName = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
			}
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}
	
	/**
	 * Applies a state that arrived by broadcast. A paused track makes the time text blink, and
	 * Preparing shows "buffering" only for a remote file that has no cached copy.
	 */
	private void applyPlaybackState(PlaybackState state) {
		updateControlButtons(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			setStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
		} else if (state == PlaybackState.Paused) {
			startBlinking();
			setStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			setStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}
	
	/**
	 * Does the same as applyPlaybackState but reads the state from the bound service, and unlike
	 * it restores the saved position when the track is stopped. It runs from loadTrack, so a new
	 * screen matches what the service is doing.
	 */
	private void syncPlaybackUi() {
		if (audioService != null) {
			// The service's state belongs to another track, so only the play button is shown.
			if (!isCurrentTrackPlaying()) {
				updateControlButtons(false);
				stopBlinking();
				return;
			}
			updateControlButtons(audioService.isPlaying());
        	PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				setStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startBlinking();
				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				restoreSavedProgress(getCurrentFileUrl());
				stopBlinking();
				setStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
        	}
		}
	}

	/**
	 * The bar goes back to 0, but its maximum is left as it was.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Looks the bar up again each time. If the service is prepared and on the shown track, it uses
	 * the service's duration and position and, while playing, starts the once-per-second refresh
	 * in progressUpdater. Otherwise it shows the position stored in the cache. A new change
	 * listener replaces the previous one on every call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null || audioService == null) return;
		
		boolean servicePlayingSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean currentTrackPlaying = servicePlayingSamePlaylist && audioService.currentTrackIndex == trackIndex;
		
		if (audioService.isPrepared() && currentTrackPlaying) {
			seekBar.setMax(audioService.getDuration());
			int curPos = audioService.getCurrentPosition();
			if (curPos > 0) {
				seekBar.setProgress(curPos);
				setCurrentTime(TimeFormatter.formatTime(curPos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int total = audioService.getDuration();
			setTotalTime(total > 0 ? TimeFormatter.formatTime(total) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);
			if (audioCacheService != null && item != null) {
				int curPos = audioCacheService.getPosition(item.uri);
				if (curPos > 0) {
					seekBar.setProgress(curPos);
					setCurrentTime(TimeFormatter.formatTime(curPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else
				seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user act here. The service is seeked only when it is on the
				// shown track. Otherwise the position is just stored and shown, and startPlayback
				// later reads it from the bar as SEEK_TO.
				if (fromUser && audioService != null) {
					boolean servicePlayingSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean currentTrackPlaying = servicePlayingSamePlaylist && audioService.currentTrackIndex == trackIndex;
	
					if (currentTrackPlaying)
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (audioCacheService != null)
						audioCacheService.setLevel(getCurrentFileUrl(), progress);
				}
			}
		});
		// The pause button is shown only while the service is actually playing the shown track.
		updateControlButtons(audioService.isPlaying() && currentTrackPlaying);
	}
	
	/**
	 * The buttons keep the listeners set in onCreate. Only the container's click target switches
	 * between pause and play to match the visible button.
	 */
	private void updateControlButtons(boolean playing) {
        if (playButton == null) 
        	playButton = (ImageButton)findViewById(R.id.play);  
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
        	buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        	playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
        	pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Plays in the preferred mode that onStart read from the preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();
	
	final class PausePlaybackListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}
	private PausePlaybackListener pauseClickListener = new PausePlaybackListener();
	
    @Override 
    public void onBackPressed(){
    	this.finish();	
    	super.onBackPressed();
    }
	
    /**
     * The binder carries a reference to the service. If that reference gives null, the connection
     * is treated as not bound and nothing else happens.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) 
            	return;
        	audioServiceBound = true;  
            updateSeekBar();
            
            if (playlist != null) {

            	Playlist service_playlist = audioService.getPlaylist();
            	// An empty service takes this playlist. A service holding another playlist is
            	// switched only when that playlist is not preparing, playing or paused, so active
            	// playback elsewhere is not interrupted. A service already holding this playlist
            	// supplies its own instance, so the current index and state are shared.
            	if (service_playlist == null || service_playlist.size() == 0) {
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
            	} else if (!playlist.isSamePlaylist(service_playlist)) {
            		if (service_playlist.playbackState != PlaybackState.Preparing && 
            			service_playlist.playbackState != PlaybackState.Playing && 
            			service_playlist.playbackState != PlaybackState.Paused) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
            		}
            	} else
            		playlist = service_playlist;
            	supportInvalidateOptionsMenu();         	
            	// Restores the blinking time for an episode the service paused earlier.
            	if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
	            	AudioItem currentItem = playlist.getCurrentItem();
	            	if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
	            		startBlinking();
	            	}
            	}	          

            } else {
            	// Without a playlist of its own, the activity adopts the service's one, but only
            	// when the service uses player type 2 and the playlist names this activity's
            	// class. It then loads that playlist's current track.
            	Playlist service_playlist = audioService.getPlaylist();
            	if (service_playlist != null && service_playlist.size() > 0) {
            		if (audioService.getPlayerType() == 2) {
        				String currentClassName = getClass().getName();
        				if (currentClassName.equals(service_playlist.activityClassName) || currentClassName.contains(service_playlist.classNameFragment)) {
        					playlist = service_playlist;
        					loadTrack(playlist.getCurrentIndex());
        				}
            		}
            	}
        	}
        }
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    
    /**
     * Selects and preloads the cache data files, then shows the shown item's status. The saved
     * position is restored only when the service is not on the shown track, because then the
     * service's live position is the one that counts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
            	audioCacheService.setCurrentFile("audio_cache.dat");
            	audioCacheService.preloadFile("Podcast38343_cache.dat");
        		if (playlist != null) {
    				AudioItem item = playlist.getItem(trackIndex);
    				if (item != null) {
    					refreshCacheState(item.uri);
    					boolean restoreStatus = true;
                		if (audioService != null) {
                			if (playlist.isSamePlaylist(audioService.getPlaylist())) 
                				if (audioService.currentTrackIndex == trackIndex)
                					restoreStatus = false;
                		}
                		if (restoreStatus) {
    	                	restoreSavedProgress(item.uri);
                		}
    				}
    				updateMenuItems();
            	}
            }
        }
        public void onServiceDisconnected(ComponentName className) {
        	cacheServiceBound = false;
        	audioCacheService = null;
        }
    };

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Each tick flips the time text between visible and invisible, which makes a paused position
	 * blink. blinkVisible holds the state for the next tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}});
	
	private boolean blinkVisible;
	
	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	/**
	 * The timer is only stopped once the time text view has been found. The text is left visible
	 * so a blink cannot leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Reschedules itself every second while the service plays. When the service is paused it runs
     * one last update and stops. The bar is moved only when the service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
    		if (seekBar != null && audioService != null) {
    			if (audioService.isPlaying() || audioService.isPaused()) {
	    			// If we're playing this same playlist, we may have
	    			// to do a sync on the seek position
	    			boolean servicePlayingSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	    			boolean currentTrackPlaying = servicePlayingSamePlaylist && audioService.currentTrackIndex == trackIndex;
	    			if (currentTrackPlaying) {
		    			int pos = audioService.getCurrentPosition();
		    			if (pos > 0) {
			    			seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.formatTime(pos));
		    			} else {
		    				seekBar.setProgress(0);
							setCurrentTime("0:00");
		    			}
	    			}
   					if (audioService.isPlaying()) {
	    				seekBar.postDelayed(progressUpdater, 1000);
	    			}
    			}
    		}
    	}
    };
    
    @Override 
    protected void onToolbarSwatchReady(int mutedColor, int contrasterTextColor) {
    	// -1 means no swatch colour, and the backgrounds stay as they are. The contrast colour is
    	// still applied, where -1 falls back to the theme.
    	if (mutedColor != -1) {
	    	toolbarColor = mutedColor;
			LinearLayout episodeControls = (LinearLayout)findViewById(R.id.music_controls);
			if (episodeControls != null)
				episodeControls.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
    	}
    	applyToolbarColor(contrasterTextColor);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38343_activity_title);

		// The stub is replaced by the episode controls layout, so later lookups of
		// R.id.music_controls return the inflated LinearLayout. The stub is hidden only when
		// inflation gives no view.
		ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id defined in its own layout.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsViewStub.inflate();
			if (inflatedView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}
		
        if (playButton == null) 
        	playButton = (ImageButton)findViewById(R.id.play);  
        if (playButton != null) {
        	playButton.setOnClickListener(playClickListener);
        	// Long pressing the play button, the pause button or their container opens the context
        	// menu that onCreateContextMenu builds.
        	registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
        	registerForContextMenu(buttonsView);
        }

		if (podcastId == -1)
			podcastId = ResourceLookup.getId(this, "com.callara.Podcast38343");

		if (savedInstanceState != null) {
			// The restored index is kept even when no playlist is available yet, so that onStart
			// can load it.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
    		if (intent != null) {
				int desiredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38343_PlaylistManager.getCurrentPlaylist();
				loadTrack(desiredTrackIndex);
    		}
		}
        
		// Ads
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	    
	    // Volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	   	// -1 tints the controls with the theme's toolbar text colour until a swatch colour
	   	// arrives.
	   	applyToolbarColor(-1);
		
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index is saved; the playlist is taken again from the playlist manager or the
		// service.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	     super.onRestoreInstanceState(savedInstanceState);
	}
	
    @Override
    public void onNewIntent(Intent intent) {
    	if (intent != null) {
    		setIntent(intent);
    		// Keeps the current playlist when the manager has none, and only loads a track when
    		// the intent names one.
    		Playlist intentPlaylist = Podcast38343_PlaylistManager.getCurrentPlaylist();
    		if (intentPlaylist != null)
    			playlist = intentPlaylist;
    		int desiredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    		if (desiredTrackIndex != -1)
    			loadTrack(desiredTrackIndex);
    	}
    }	

	@Override 
	public void onResume() {
		super.onResume();

	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Stops the blink timer so it does not keep toggling the time view after the activity is
		// destroyed.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Loads the track kept from before (for example after onStop or a restored state), or else
		// the one named by the launching intent.
		if (playlist == null) {
			playlist = Podcast38343_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (this.trackIndex != -1)
				loadTrack(this.trackIndex);
			else {
				Intent intent = getIntent();
	    		if (intent != null) {
	    			int desiredTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    			if (desiredTrackIndex != -1)
	    				loadTrack(desiredTrackIndex);
	    		}
			}
		}
        playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here; it is started later by startAndBindAudio when
		// playback begins.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
		    Intent audioIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
		    audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
		    // The cache service is started as well as bound, with BIND_IMPORTANT, so it can keep
		    // downloading after this activity unbinds in onStop.
		    bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
        	audioCacheService.setCurrentFile("audio_cache.dat");
        	audioCacheService.preloadFile("Podcast38343_cache.dat");
		}
		
		// Each receiver is registered once per start; onStop unregisters it and sets the field
		// back to null.
		if (audioReceiver == null) {
			// Intents we need to know about
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");			
			filter.addAction("com.callara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null)
	        	broadcastManager.registerReceiver(audioReceiver, filter);
		}

		
		if (downloadReceiver == null) {
			// Intents we need to know about
			IntentFilter fileDownloaderFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
	        if (downloadReceiver != null)
	        	broadcastManager.registerReceiver(downloadReceiver, fileDownloaderFilter);
		}
        
        if (cacheReceiver == null) {
			// Intents we need to know about
			IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null)
	        	broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        
        // This has no effect until the audio service is connected, because updateSeekBar returns
        // while audioService is null; onServiceConnected calls it again.
        updateSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The cache is saved while the service reference is still held, before unbinding clears
		// it.
		AudioCacheService.saveCache(this, audioCacheService);
        // Unbinding also covers a bind that was requested but not yet connected, because that
        // connection was already passed to bindService.
        if (audioServiceBound || audioBindRequested) {
        	unbindService(audioConnection);
	    	audioServiceBound = false;
	    	audioBindRequested = false;
        	audioService = null;
        }
        if (cacheServiceBound) {
        	unbindService(cacheConnection);
        	cacheServiceBound = false;
        	cacheBindRequested = false;
        	audioCacheService = null;
        }
        if (audioReceiver != null) {
        	broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
        	broadcastManager.unregisterReceiver(downloadReceiver);
        	downloadReceiver = null;
        }
        if (cacheReceiver != null) {
        	broadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
        // Cleared so the lazy lookups find the current views after the next start.
        statusText = null;
        seekBar = null;
 	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The items are kept so updateMenuItems and updateGotoItem can change their visibility
		// without the menu being passed to them.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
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
		boolean rval = super.onCreateOptionsMenu(inflater, menu, true);
		return rval;
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the ones that onCreateContextMenu adds through addMenuItemIfMissing.
        switch (item.getItemId()) {
        case 11:  
        	{
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(trackIndex);
        			if (audioItem != null) {
	    				// A fresh request code per call keeps each play PendingIntent distinct.
	    				// The download starts with autoplay, and the PendingIntent plays this
	    				// track when the file is ready; without a bound service, the same request
	    				// is sent as an intent.
	    				int requestCode = IdGenerator.nextId();
		        		PendingIntent playPendingIntent = Podcast38343.createPlayPendingIntent(Podcast38343_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
		        		if (audioCacheService != null) {
		        			audioCacheService.startDownload(getCurrentFileUrl(), false, true, playPendingIntent);
		        		} else {
							Intent cacheIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
							cacheIntent.putExtra("com.callara.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(cacheIntent);
		        		}
		        		getActivityTitleForAnalytics();
        			}
        		}
        	}
        	return true;
        case 12:     
    		// Download without autoplay, either through the bound service or through a DOWNLOAD
    		// intent.
    		if (audioCacheService != null) {
    			audioCacheService.download(getCurrentFileUrl(), false);
    		} else {
				Intent cacheIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
				cacheIntent.putExtra("com.callara.extra.AUTOPLAY", false);
				startService(cacheIntent);
    		}
    		return true;
    	case 13:  
    		if (audioCacheService != null)
    			audioCacheService.cancelDownload(getCurrentFileUrl());
        	return true;
    	case 14:  
    		startPlayback(PlayerType.STREAM);
    		getActivityTitleForAnalytics();
    		return true;
    	case 15:  
    		startPlayback(playMode);
    		getActivityTitleForAnalytics();
    		return true;
    	case 16:  
    		if (isCurrentTrackPlaying()) {
    			pausePlayback();
    		}
    		return true;
    	case 17:  
    		if (isServicePlayingPlaylist()) {
    			Intent audioIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    		    startService(audioIntent);
    		}
    		return true;
    	case 18:  
    		if (isServicePlayingPlaylist()) {
    			// Rewinds the service and clears the stored position of the playlist's current
    			// item, which can be a different episode from the one shown. The bar is reset only
    			// when the service is on the shown track.
    			audioService.seekTo(0);
    			if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						audioCacheService.setLevel(currentItem.uri, 0);
    			}
    			if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
    		}
    		return true;
    	case 19:  
    		if (audioCacheService != null)
    			audioCacheService.deleteDownload(getCurrentFileUrl());
    		else {
    			Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
    		}
    		return true;
    	default:             
    		return super.onContextItemSelected(item);
        }
    }    

	@Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)  {
		// The menu is filled only when both the cache service and the playlist exist. Otherwise it
		// shows just what the superclass added.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
     	if (audioCacheService != null && playlist != null) {
	        AudioItem audioItem = playlist.getItem(trackIndex);
	        // Remote item that isn't in the cache yet
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUrl())) {
				// Can enqueue it for download
				if (downloadsEnabled) {
					if (canDownload(getCurrentFileUrl())) {
			        	addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
				 	addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = false;
				String fileUri = getCurrentFileUrl();
	    		if (audioCacheService != null) {
	    			CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
	    			if (status != CacheItem.CacheState.STREAMING &&
			    		status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED &&
						status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED)
	    			canStream = true;
	    		}
				if (canStream) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered whenever the bar shows a position past 0, even if the service is
			// on another track.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
     	}
    }
    	
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// go-to-current-track is visible when the service holds this playlist and its current
		// index is set and differs from the shown track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean result = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				result = result && currentIndex != -1 && currentIndex != trackIndex;
				gotoTrackItem.setVisible(result);
			} else
				gotoTrackItem.setVisible(false);
		}
		if (downloadsEnabled) {
			if (audioCacheService != null && playlist != null) {
				String fileUriValue = getCurrentFileUrl();
				AudioItem audioItem = playlist.getItem(trackIndex);
				// The same isSample rule as updateMenuItems, except that cancel also covers queued
				// downloads.
				boolean isSample = (audioItem != null ? audioItem.isRemote() && !audioCacheService.isDownloaded(fileUriValue)	: false);
				if (downloadItem != null)
					downloadItem.setVisible(isSample && canDownload(fileUriValue));
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(isSample && isQueuedOrDownloading(fileUriValue));
				if (deleteItem != null)
					deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUrl()));
			} else {
				if (downloadItem != null)
					downloadItem.setVisible(false);
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(false);
				if (deleteItem != null)
					deleteItem.setVisible(false);
			}
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		boolean rval = super.onPrepareOptionsMenu(menu);
		return rval;
	}
       
	@Override 
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
    
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
    	Intent sintent;
    	
    	switch (menuItemId) {
    	case R.id.share:
    		{
    			// Build general message
    			String message = "";

    			// Falls back to the window title and is replaced by the composed message when a
    			// playlist exists.
    			String episodeTitle = getTitle().toString();
    			
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String author = audioItem.artist;
						String publisher = audioItem.album;
						String releaseDate = audioItem.date;
						StringBuilder sb;
						boolean hasAuthor = (author != null && author.length() > 0); 
						boolean hasPublisher = (publisher != null && publisher.length() > 0); 
						boolean hasReleaseDate = (releaseDate != null && releaseDate.length() > 0); 
						// Example: title "Ep 5", author "A", publisher "B" and a date that parses
						// give "Ep 5 (A, B, <formatted date>) " followed by the item URI. A date
						// that does not parse is left out.
						if (hasAuthor || hasPublisher || hasReleaseDate) {
							title += " (";
							if (hasAuthor) {
								title += author;
								if (hasPublisher) {
									title += ", " + publisher;
								}
								if (hasReleaseDate) {
									Date releaseDateObj = DateParser.parse(releaseDate);
									if (releaseDateObj != null) {
										sb = new StringBuilder();
										sb.append(title);
										sb.append(", ");
										sb.append(DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										title = sb.toString();
									}
								}
							} else if (hasPublisher) {
								title += publisher;
								if (hasReleaseDate) {
									Date releaseDateObj = DateParser.parse(releaseDate);
									if (releaseDateObj != null) {
										sb = new StringBuilder();
										sb.append(title);
										sb.append(", ");
										sb.append(DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										title = sb.toString();
									}
								}
							} else if (hasReleaseDate) {
								Date releaseDateObj = DateParser.parse(releaseDate);
								if (releaseDateObj != null) {
									title += DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
	    				message = title;
	    			}
					episodeTitle = message;
				}
    			
	    		// Create intent for sending message to other apps
				sintent = new Intent(Intent.ACTION_SEND);
				sintent.setType("text/plain");
				sintent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
    		}
    		break;
    	case R.id.goto_current_track:
    		{
    			int messageId;
		        if (playlist != null) {
		        	// A current index of -1 means the player has no track, and a toast is shown
		        	// instead of loading one.
		        	int currentTrackIndex = playlist.getCurrentIndex();
		        	if (currentTrackIndex != -1) {
		        		loadTrack(currentTrackIndex);
		        		return true;
		        	}
		        	messageId = R.string.no_current_track;
		        } else {
		        	messageId = R.string.error_no_playlist;
		        }
		        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
		        return true;
    		}
    	case R.id.download:
    		if (audioCacheService != null)
    			audioCacheService.download(getCurrentFileUrl(), false);
    		else {
	    		Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
	    		intent.putExtra("com.callara.extra.AUTOPLAY", false);
	        	startService(intent);
    		}
        	return true;
    	case R.id.cancel_download:
    		if (audioCacheService != null)
    			audioCacheService.cancelDownload(getCurrentFileUrl());
        	return true;
    	case R.id.delete:
    		if (audioCacheService != null)
    			audioCacheService.deleteDownload(getCurrentFileUrl());
    		else {
	    		Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
    		}
    		return true;
        case R.id.rewind:
       		// Works the same way as context entry 18: the service and the current item's stored
       		// position go back to 0.
       		if (isServicePlayingPlaylist()) {
    			audioService.seekTo(0);
        		if (audioCacheService != null && playlist != null) {
        			AudioItem currentItem = playlist.getCurrentItem();
        			if (currentItem != null) {
        				audioCacheService.setLevel(currentItem.uri, 0);
        			}
        		}
        		if (getSeekBar() != null && isCurrentTrackPlaying()) {
        			seekBar.setProgress(0);
        			setCurrentTime("0:00");
        		}
    		}
    		return true;
        case R.id.stop: 
        	if (isServicePlayingPlaylist()) {
    			Intent audioIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    		    startService(audioIntent);
    		}
        	return true;
        case R.id.preferences:
        	sintent = new Intent(this, PodcastPreferences.class);
            break;
    	default:    		
    		return super.onOptionsItemSelected(item);
    	}
    	// Only share and preferences get here; every other case returns before this point.
    	startActivity(sintent);
    	return true;
	}

}
