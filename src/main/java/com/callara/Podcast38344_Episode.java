/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. On start it takes the playlist from
 * Podcast38344_PlaylistManager and picks the track from saved state or the intent's TRACK_INDEX
 * extra. It then binds AudioService and AudioCacheService and registers three local broadcast
 * receivers, and onStop undoes all of this. The screen is refreshed in two ways: by pulling state
 * from the bound services (showTrack, refreshPlaybackState, initSeekBar) and by the receivers
 * reacting to playback, position, cache and download broadcasts. Playback commands go to
 * AudioService as startService intents tagged with player type 2. The fields playlist, trackIndex,
 * audioService and audioCacheService are shared by every path, and the services may still be null,
 * because binding completes asynchronously.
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

import com.callara.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen built on AndromoActivity's hooks: the base class calls setContentView(),
 * onToolbarSwatchReady() and the analytics getters, and this class fills in the podcast behaviour.
 */
public class Podcast38344_Episode extends AndromoActivity {
	/**
	 * Set only by audioServiceConnection, from the binder's service reference, and cleared on
	 * disconnect or in onStop; every use must allow for null.
	 */
	AudioService audioService;
	/**
	 * True between a successful onServiceConnected and unbind or disconnect;
	 * startAndBindAudioService uses it to choose between binding and refreshing the seek bar.
	 */
	boolean audioServiceBound;
	/**
	 * Set before bindService is called, so a second start before the connection callback arrives
	 * does not bind twice; onStop also unbinds when only this flag is set.
	 */
	boolean bindRequested;
	/**
	 * Cache service handle, used to look up download state, saved play positions ("levels") and
	 * the per-file cache status for the shown episode.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Set in the cache connection callback once the binder arrives; onStop unbinds only when this
	 * is true.
	 */
	private boolean audioCacheBound;
	/**
	 * Guards against a second cache bind while the first is still pending, in the same way as
	 * bindRequested.
	 */
	private boolean audioCacheBindRequested;
	/**
	 * Obtained in onCreate; all three receivers register and unregister through it, so they only
	 * see broadcasts sent inside this app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * -1 means the resource id has not been looked up yet; onCreate resolves it once through
	 * ResourceLookup.
	 */
	int sourceId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown; only showTrack assigns it,
	 * and only for an index whose item exists. It is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean shareEnabled = true;
	/**
	 * The options-menu items below are captured when the menu is inflated and stay null until
	 * then, so every method that toggles them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Gates the download entries in both menus: download, cancel and delete in the options menu,
	 * and download-and-play and download in the context menu, are offered only while this is true.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Play and pause are separate buttons; updatePlayPauseButtons shows exactly one of them at a
	 * time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the buttons; its click listener is swapped between play and pause so a tap
	 * on it does the opposite of the current state.
	 */
	private View buttonsLayout;
	/**
	 * Colour for the control icons and texts; applyTintColor replaces it with the toolbar text
	 * colour.
	 */
	private int tintColor = -536870913;
	private int toolbarColor;

	/**
	 * Static, so it is shared by every instance of this screen; it answers whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	
	/**
	 * A toolbarColor of -1 means no colour was extracted, so the header and control bar keep their
	 * layout background. The tint is applied either way, and a textColor of -1 makes
	 * applyTintColor fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
			
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTintColor(textColor);
	}

	/**
	 * The playlist being browsed. When it matches the service's playlist, the connection callback
	 * replaces it with the service's own instance, so current-index checks see the live player
	 * state.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Phase of the elapsed-time blink; the blinker flips it on each tick.
	 */
	private boolean blinkVisible;
	
	/**
	 * Play mode used by the play button and the context-menu play item; onStart overwrites it with
	 * the user's preference.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * Parent class names come from a string-array resource, which the base class uses for
	 * up-navigation.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Parent reachability is decided by the shared navigationHelper for the "material" style.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Inflates the episode controls into their stub, wires the buttons, resolves sourceId and
	 * restores the saved track index; choosing and drawing the episode is left to onStart, where
	 * the playlist is fetched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast38344_activity_title);

		// The ViewStub is replaced by the episode_controls layout. With NO_ID as the inflated id,
		// the inflated root keeps the id it has in that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
    		if (inflated == null) {
    			stub.setVisibility(View.GONE);
    		}
        }

		// Play, pause and the button container are all registered for the context menu, so a long
		// press on any of them opens the playback context menu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		if (sourceId == -1) {
			sourceId = ResourceLookup.getId(this, "com.callara.Podcast38344");
		}
		// The restored index is what onStart later uses to choose the episode, in preference to
		// the intent extra.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38344_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		LinearLayout layoutContentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layoutContentAd);

		// Routes the hardware volume keys to the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyTintColor to derive the tint from the toolbar theme, before any swatch
		// colour is known.
		applyTintColor(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics() { 
		return "Podcast Episode"; 
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38344_activity_title);
	}
	
	/**
	 * Retries the content ad in the same container when the base class triggers a delayed ad load.
	 */
	@Override 
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layoutContentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layoutContentAd);
	}
	
	/**
	 * Fetches the playlist if it is missing, shows the remembered track or the intent's
	 * TRACK_INDEX (in that order), then binds both services and registers the receivers. Every
	 * step is guarded so that a second start without a stop does not repeat binds or
	 * registrations.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast38344_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A remembered trackIndex wins over the intent, so rotation or returning to the screen
			// keeps the episode the user last saw; the intent extra is used only when nothing is
			// remembered.
			int index = -1;
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binding with the START action and player type 2 creates the audio service if needed; the
		// connection callback then reconciles the playlists.
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, so it keeps running after onStop unbinds it
		// and can finish downloads in the background.
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent startIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38344_cache.dat");
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so the next onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
			filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callara.broadcast.POSITION_CHANGED");
			filter.addAction("com.callara.broadcast.TRACK_CHANGED");
			filter.addAction("com.callara.broadcast.ERROR");
			// Local broadcasts are matched against this filter, including the DEFAULT category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Draws the seek bar with whatever state is known now; the service callbacks call
		// initSeekBar again once the services are connected.
		initSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Persists the cache before unbinding, while audioCacheService still refers to the bound
	 * service. It then unbinds, unregisters every receiver and drops the cached seek bar and
	 * status views, so they are looked up again on the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		AudioCacheService.saveCache(this, audioCacheService);
		
		// A binding that was requested but not yet connected is also unbound, which cancels it.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
			audioService = null;
		}
		
		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Clearing seekBar also ends the progressUpdater loop, since that runnable stops
		// rescheduling itself when seekBar is null.
		statusText = null;
		seekBar = null;
	}

	/**
	 * setIntent makes later calls to getIntent() see the new extras. The old playlist is kept when
	 * the manager has none, and an extra of -1 leaves the shown episode unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast38344_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
	
	/**
	 * Saves the shown index so that onCreate can restore it after recreation; -1 is saved when no
	 * episode was shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Stops the blink timer so it no longer fires after the screen is gone.
	 */
	@Override
	public void onDestroy() {
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Captures the goto, download, cancel and delete items for later toggling, and pins share to
	 * the toolbar with its icon, or removes it when sharing is disabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share menu item in Android ActionBar
        if (shareEnabled) {
			MenuItem menuItemShare = menu.findItem(R.id.share);
			if (menuItemShare != null) {
				menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItemShare != null) {
					menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
        else {
        	menu.removeItem(R.id.share);
        }

		// Finishing is delegated to a base-class overload that takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Goto-current-track is shown only when this playlist is the one loaded in the service, the
	 * service has a current track, and that track is not the one displayed; for example, playing
	 * index 3 while index 5 is shown makes it visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(active && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download and cancel apply only to remote items that are not yet downloaded, delete only to
		// downloaded ones. When downloads are disabled or the cache or playlist is missing, all
		// three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean enabled = (audioItem != null) && audioItem.isRemote() && !audioCacheService.isDownloaded(fileUri);
			if (downloadItem != null) {
				downloadItem.setVisible(enabled && isDownloadable(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(enabled && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				// Delete depends only on the file being downloaded, so it is shown even when the
				// item is not remote.
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar actions. Download and delete go straight to the cache service when it is
	 * bound and otherwise fall back to a startService intent; cancel has no fallback and does
	 * nothing while unbound.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// The toast message is chosen by which precondition failed: no playlist, or no
				// current track in it.
				int msg = 0;
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
						return true;
					}
					else {
						msg = R.string.no_current_track;
					}
				}
				else {
					msg = R.string.error_no_playlist;
				}

				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else {
					// Unbound fallback: the cache service gets the file through FROM_URI, and
					// AUTOPLAY false means it only downloads.
					Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
	
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
	
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUri());
				}
				else {
					Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			
			case R.id.stop:
				// STOP is sent only when the service is playing this playlist, so stopping from
				// this screen cannot end another playlist's playback.
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
			// Rewind seeks the service to 0 and resets the saved level of the service's current
			// item, so the next start also begins at 0. The seek bar is zeroed only when the shown
			// episode is the one playing.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setLevel(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
	
			// Builds the shared text as "title (author, category, date) uri", leaving out missing
			// parts: author "Ann" and category "News" give "Ep 1 (Ann, News) <uri>". With no item,
			// the text is empty, and without a playlist the screen title is used instead.
			case R.id.share: {
				String title = getTitle().toString();

		        if (playlist != null) {
		        	String shareText = "";
		        	AudioItem audioItem = playlist.getItem(trackIndex);
		        	if (audioItem != null) {
		        		String itemTitle = audioItem.title;
		        		String itemAuthor = audioItem.artist;
		        		String itemCategory = audioItem.album;
		        		String itemDate = audioItem.date;

		        		boolean hasAuthor = (itemAuthor != null && itemAuthor.length() > 0);
		        		boolean hasCategory = (itemCategory != null && itemCategory.length() > 0);
		        		boolean hasDate = (itemDate != null && itemDate.length() > 0);
		        		if (hasAuthor || hasCategory || hasDate) {
		        			itemTitle += " (";

		        			if (hasAuthor) {
		        				itemTitle += itemAuthor;
		        				if (hasCategory) {
		        					itemTitle += ", " + itemCategory;
		        				}
		        				if (hasDate) {
		        					// The date is formatted as an abbreviated date only when
		        					// DateParser can parse it; otherwise it is dropped from the
		        					// text.
		        					Date date = DateParser.parse(itemDate);
		        					if (date != null) {
		        						itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        					}
		        				}
		        			}
		        			else if (hasCategory) {
		        				itemTitle += itemCategory;
	        					if (hasDate) {
			        				Date date = DateParser.parse(itemDate);
			        				if (date != null) {
			        					itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			        				}
	        					}
		        			}
		        			else if (hasDate) {
		        				Date date = DateParser.parse(itemDate);
		        				if (date != null) {
		        					itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        				}
		        			}

		        			itemTitle += ")";
		        		}

		        		shareText = itemTitle + " " + audioItem.uri;
		        	}
		        	title = shareText;
		        }

		        Intent share = new Intent(Intent.ACTION_SEND);
		        share.setType("text/plain");
		        // The composed text is passed as the format argument of the listening_to string
		        // and sent as a plain-text ACTION_SEND.
		        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
	        	startActivity(share);
	        	
				return true;
	        }
			case R.id.preferences: {
	        	Intent intent = new Intent(this, PodcastPreferences.class);
	        	startActivity(intent);

				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the long-press menu from the cache and playback state of the shown episode; nothing
	 * beyond the header is added until both the cache service and the playlist exist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			// without the audio cache no playback actions are offered
			return;
		}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		// Remote and not yet downloaded: offers download choices, cancel while queued or
		// downloading, streaming when not already streaming, and pause and stop for the active
		// track.
		if (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
			if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
				addMenuItem(menu, MENU_PLAY_DOWNLOAD, R.string.audio_context_menu_download_and_play);				
				addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			if (isStreamable(getCurrentFileUri())) {
				addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
			}
			
			// isCurrentTrackPlaying() returns false when audioService is null, so the calls after
			// it are only reached with a bound service.
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		}
		else {
			if (audioService == null) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
	
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered whenever the seek bar is past 0, whether the position came from live
		// playback or from a saved level.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isDownloaded(getCurrentFileUri())) {
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds an item only if its id is not yet in the menu, so repeated conditions cannot produce
	 * duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}
	
	/**
	 * Ids of the context-menu items; they must stay distinct, since onContextItemSelected
	 * dispatches on them.
	 */
	private static final int MENU_PLAY = 15;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY_DOWNLOAD = 11;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_DELETE = 19;
	
	/**
	 * Carries out the context-menu choices. Download-and-play attaches a PendingIntent that plays
	 * this track when the download completes; the other items share the toolbar logic or go
	 * through playWithMode.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PLAY_DOWNLOAD: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A new request code for each request keeps the PendingIntent distinct from
					// earlier ones, which the system would otherwise treat as the same intent.
					int requestCode = IdGenerator.nextId();
					PendingIntent downloadedIntent = Podcast38344.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					if (audioCacheService != null) {
						// The boolean arguments mirror the intent fallback: autoplay is requested,
						// with downloadedIntent fired when the download finishes.
						audioCacheService.startDownload(getCurrentFileUri(), false, true, downloadedIntent);
					}
					else {
						Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.callara.extra.AUTOPLAY", true);
						intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", downloadedIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		}
		// Plain play uses the preferred mode, while the stream item forces STREAM even when the
		// preference is to download first.
		case MENU_PLAY:
			playWithMode(playMode);
			getActivityTitleForAnalytics();
			return true;
	
		case MENU_STREAM:
			playWithMode(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
	
		case MENU_PAUSE:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
	
		case MENU_STOP:
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
	
		case MENU_REWIND:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setLevel(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
	
		case MENU_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			}
			else {
				Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.callara.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
	
		case MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
	
		case MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteDownload(getCurrentFileUri());
			}
			else {
				Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Plays the shown episode. It loads this playlist into the service first, so the PLAY intent's
	 * TRACK_INDEX refers to this playlist. Local files, assets and downloaded remote files play
	 * directly; other remote files stream in STREAM mode or are downloaded with autoplay in the
	 * other mode.
	 */
	private void playWithMode(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isLocalFile() || audioItem.isAsset()) {
					Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					// The start position comes from the seek bar in milliseconds (its max is
					// duration × 1000, so 45000 of 90000 is halfway), and it is also stored as the
					// cache level so a later visit resumes there.
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setLevel(audioItem.uri, seekPosition);
					}
					setStatusText(CacheState.PLAYING);
					startAndBindAudioService(playIntent);
				}
				else if (audioItem.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(audioItem.uri)) {
							Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
							audioCacheService.setLevel(audioItem.uri, seekPosition);
							// The label is STREAMING when the service is currently streaming this
							// same episode, and PLAYING otherwise.
							setStatusText(audioService != null && isCurrentEpisode(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAndBindAudioService(playIntent);
							return;
						}
						if (mode == PlayerType.STREAM) {
							Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
							audioCacheService.setLevel(audioItem.uri, seekPosition);
							setStatusText(audioService != null && isCurrentEpisode(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
							startAndBindAudioService(playIntent);
							return;
						}
						// Download-first mode: the file must be downloadable and external storage
						// must be available. The current seek position is saved so playback can
						// resume there once the download autoplays.
						if (isDownloadable(audioItem.uri)) {
							String fileUri = audioItem.uri;
							if (fileUri != null && fileUri.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setLevel(audioItem.uri, getSeekPosition());
									if (!audioCacheService.download(fileUri, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									return;
								}
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
							return;
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * startService keeps playback going after this screen unbinds. When already bound no
	 * connection callback follows, so the seek bar is refreshed here instead.
	 */
	private void startAndBindAudioService(Intent startIntent) {
		startService(startIntent);
		if (!audioServiceBound) {
			bindRequested = true;
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			initSeekBar();
		}
	}
	
	/**
	 * The cache status is set to PAUSED before PAUSE is sent, so the status survives even if this
	 * screen is gone before the service reports the new state.
	 */
	private void pausePlayback() {
		if (isCurrentTrackPlaying()) {
			if (audioCacheService != null) {
				String fileUri = getCurrentFileUri();
				audioCacheService.setStatus(fileUri, CacheState.PAUSED);
			}
			
			Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * True when the bound service holds the same playlist as this screen, regardless of which
	 * track or play state.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's current index with the shown one, without consulting the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service has this playlist and its current track index equals the shown one;
	 * the service being paused or stopped still counts, as the play state is not checked.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			playing = playlist.isSamePlaylist(serviceList);
			if (playing) {
				playing = (audioService.currentTrackIndex == trackIndex);
			}
		}

		return playing;
	}
	
	/**
	 * An empty or null file never matches, so with no episode shown every file-specific broadcast
	 * is ignored.
	 */
	private boolean isCurrentEpisode(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; callers compare broadcast
	 * URIs against this value.
	 */
	private String getCurrentFileUri() {
		String file = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				file = audioItem.uri;
			}
		}

		return file;
	}

	/**
	 * NONE is returned when the cache service is not bound, as well as for files the cache does
	 * not know.
	 */
	private CacheState getCacheStatus(String file) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(file);
		}

		return status;				
	}

	/**
	 * The cache state wins unless it is NONE: a DOWNLOADED file that starts playing shows
	 * DOWNLOADED, while an unknown file shows the given fallback, such as PLAYING.
	 */
	private CacheState resolveCacheStatus(String file, CacheState status) {
		CacheState fileStatus = getCacheStatus(file);
		if (fileStatus == CacheState.NONE) {
			fileStatus = status;
		}

		return fileStatus;
	}

	/**
	 * False while the cache is unbound; otherwise true for every state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR all allow a new download.
	 */
	private boolean isDownloadable(String file) {
		CacheState status;
		return (audioCacheService != null) && (status = audioCacheService.getStatus(file)) != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}

	private boolean isDownloading(String file) {
		return (audioCacheService != null) && (audioCacheService.getStatus(file) == CacheState.DOWNLOADING);
	}

	/**
	 * Decides whether cancel is offered in the options menu and the context menu.
	 */
	private boolean isQueuedOrDownloading(String file) {
		CacheState status;
		return (audioCacheService != null) && ((status = audioCacheService.getStatus(file)) == CacheState.QUEUED || status == CacheState.DOWNLOADING);
	}

	/**
	 * Streaming is offered only when the file is not already streaming, downloading, downloaded,
	 * playing or paused.
	 */
	private boolean isStreamable(String file) {
		CacheState status;
		return (audioCacheService != null) && (status = audioCacheService.getStatus(file)) != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
	}
	
	/**
	 * Milliseconds at the seek bar, or 0 when the seek bar is not in the layout.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;		
	}
	
	/**
	 * Created once per activity, so updatePlayPauseButtons can swap the container listener by
	 * reference.
	 */
	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener { 
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Adopts the service, then reconciles playlists: an empty service gets this playlist; the same
	 * playlist is replaced here by the service's instance; a different one is replaced only when
	 * it is not preparing, playing or paused. Without a playlist of its own, the screen adopts the
	 * service's playlist when it belongs here.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// A binder whose service reference is gone leaves the screen unbound, and the rest of
			// the setup is skipped.
			if (audioService == null) {
				return;
			}

			audioServiceBound = true;
			initSeekBar();
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// load the active playlist into the player service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
					}
					else {
						if (serviceList.playbackState != AudioService.PlaybackState.Preparing && serviceList.playbackState != AudioService.PlaybackState.Playing && serviceList.playbackState != AudioService.PlaybackState.Paused) {
							// load the active playlist into the player service
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				
				// Rebuilds the menu, since goto-current-track depends on the service now being
				// known.
				supportInvalidateOptionsMenu();
				// Reopening on the paused current item resumes the elapsed-time blink that marks a
				// paused track.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isSameAs(audioService.getCurrentItem())) {	
							startBlink();
						}
					}
				}
			}
			else {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null) {
					// Another screen's playlist is adopted only when it is non-empty, has player
					// type 2, and its recorded activity class name equals this class or contains
					// its name fragment.
					if (serviceList.size() > 0 && audioService.getPlayerType() == 2) {
						String currentClassName = Podcast38344_Episode.this.getClass().getName();
						if (currentClassName.equals(serviceList.activityClassName) || (currentClassName.contains(serviceList.classNameFragment))) {
							playlist = serviceList;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

		}
	
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// After an unexpected disconnect the next start binds again, because audioServiceBound
			// is false; bindRequested is left as it is.
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	AudioServiceReceiver audioServiceReceiver;
	/**
	 * Turns service broadcasts into screen updates: play state and buttons, live position, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.callara.extra.STATE");
				int playerTypeCode = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

				AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
				// A state change is applied only for player type 2 when the playlist's current
				// index is the shown track and the broadcast item matches it. Any other state
				// change resets the screen to not-playing.
				if (playerTypeCode == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
					// stateName must be exactly the name of a PlaybackState constant, as enum
					// valueOf accepts nothing else.
					AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);

					updatePlayPauseButtons(serviceState == AudioService.PlaybackState.Playing);

					if (serviceState == AudioService.PlaybackState.Playing) {
						initSeekBar();
						stopBlink();

						// While playing, the cache state can override the label, for example
						// DOWNLOADED while playing a downloaded file.
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
					}
					else if (serviceState == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheState.PAUSED);
					}
					else if (serviceState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();

						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
					}
					else if (serviceState == AudioService.PlaybackState.Preparing) {
						stopBlink();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								// "Buffering" is shown only for remote files that are not
								// downloaded, since only those are fetched during preparing.
								if (item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				}
				else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("com.callara.extra.FILE");
				// Position updates for other files are ignored. The position is also stored as the
				// cache level, so a later visit resumes where playback was.
				if (isCurrentEpisode(fileUri)) {
					int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setLevel(fileUri, seekPosition);
					}
				}
			}
			else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// A track change to the index already shown, or in another playlist, is ignored,
				// so the screen is not redrawn needlessly.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			}
			else if ("com.callara.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * On connect, loads the general cache file and then this podcast's cache file, then shows the
	 * cache status of the shown episode and refreshes the download items.
	 */
	final private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			// The bound flag is set even if the reference is null, so onStop still unbinds.
			audioCacheBound = true;
			
			if (audioCacheService != null) {
				// load up the data files associated with this view, the generic cache and this particular playlist
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38344_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// The saved position is restored only when the service is not on this
						// track; otherwise initSeekBar shows the live position.
						boolean streaming = (audioService != null) &&  playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
						if (!streaming) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};
	
	AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Reacts to cache-service events for the shown episode: loaded data files, download start and
	 * completion, deletion, cancellation, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
				if (fileName != null) {
					// Only the two files this screen loads trigger a menu refresh, because the
					// menu depends on their data.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38344_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					
					if (fromUri != null) {
						if (audioCacheService != null && playlist != null) {
							int progress = -1;
							// If this track is playing when its download completes, the live
							// position is stored together with DOWNLOADED; otherwise only the
							// status changes and the saved level stays.
							if (audioService != null && isCurrentTrackPlaying()) {
								progress = audioService.getCurrentPosition();
							}
							if (progress != -1) {
								audioCacheService.setLevelWithStatus(fromUri, progress, CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The "deleted" text stays for 4.5 seconds; then the label falls back to the
					// player state (playing or paused) or, failing that, to the cache status.
					showStatus(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
									}
									else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
										}
									}
								}
								else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast38344_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorText = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (errorText != null && errorText.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorText));
					}
					else {
						setStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.callara.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
					String statusName = intent.getStringExtra("com.callara.extra.STATUS");
					if (statusName != null) {
						// The status name must be exactly a CacheState constant name, as enum
						// valueOf accepts nothing else.
						CacheState status = CacheState.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Shows download progress for the shown episode, and clears the progress view on cancel or
	 * error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long bytesDownloaded = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows downloaded of total bytes and the bar is
					// scaled through toProgressValue. The bar hides itself once the downloaded
					// value reaches the total; with an unknown total only the byte count is shown.
					if (totalBytes > 0) {
						showStatus(TimeFormatter.formatProgress(
								context
								, bytesDownloaded
								, totalBytes
								, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						int downloadedIntValue = TimeFormatter.toProgressValue(bytesDownloaded);
						int totalBytesLongValue = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalBytesLongValue);
							downloadProgress.setProgress(downloadedIntValue);
							downloadProgress.setVisibility(downloadedIntValue < totalBytesLongValue ? View.VISIBLE : View.GONE);
						}
					}
					else {
						showStatus(TimeFormatter.formatBytes(context, bytesDownloaded,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorText = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
					if (errorText != null && errorText.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorText));
					}
					else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * The progress bar is looked up lazily, because it may not exist until the first download
	 * event arrives.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the seek bar lazily; onStop clears the field, so this lookup runs again after a
	 * restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	private void showStatus(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Zeroes both the seek bar and the elapsed-time text, even when the seek bar is missing.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Shows the saved position when it is above 0 and resets to 0 otherwise; nothing changes while
	 * the cache service is unbound.
	 */
	private void restoreProgress(String file) {
		if (audioCacheService != null) {
			int lastProgress = audioCacheService.getPosition(file);
			if (lastProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(lastProgress);
					setCurrentTime(TimeFormatter.formatTime(lastProgress));
				}
			}
			else {
				resetProgress();
			}
		}
	}
	
	private void updateCacheStatus(String file) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(file));
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void setStatusText(CacheState currentStatus) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (currentStatus == CacheState.STOPPED || currentStatus == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(currentStatus.getLabel(this));
			}
		}
	}

	/**
	 * Created with the activity, so it runs the delayed status reset of the deletion handler on
	 * the activity's thread.
	 */
	private final Handler handler = new Handler();
	
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * After stopping the timer, the time text is made visible again, so a blink cannot leave it
	 * hidden.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrentText != null) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Refreshes the seek bar from the service once a second, reposting itself through the seek bar
	 * while playing. The loop ends when playback is paused or stopped, the service unbinds, or
	 * onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean streamerActive = isPlaylistActive();
					boolean trackActive = streamerActive && (audioService.currentTrackIndex == trackIndex);
					
					if (trackActive) {
						int progress = audioService.getCurrentPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
						else {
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

	/**
	 * Each tick shows or hides the elapsed-time text and flips blinkVisible, giving the blinking
	 * of a paused track.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Shows exactly one of the two buttons and points the container's tap at the opposite action:
	 * pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Draws the episode at index. If the playlist has no item there, nothing changes and
	 * trackIndex keeps its old value. After filling the texts it restores progress, refreshes the
	 * menu items and mirrors the service state.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				trackIndex = index;

				String title = audioItem.title;
				String description = audioItem.description;
				String date = audioItem.date;
				if (date != null && date.length() > 0) {
					Date newDate = DateParser.parse(date);
					Date now = new Date();
					if (newDate != null) {
						// A parsable date is shown relative to now at minute resolution with
						// abbreviated units; an unparsable date is shown as stored.
						date = DateUtils.getRelativeTimeSpanString(newDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = audioItem.date;
					}
				}
				else {
					date = "";
				}
				
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: index 4 in a playlist of 10 gives the x_of_y string with 5
					// and 10.
					String trackStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackStatus);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					}
					else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				
				String artist = "";
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				updateCacheStatus(audioItem.uri);
				// A download bar left over from another episode is hidden unless this episode is
				// downloading.
				if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (getSeekBar() != null) {
						// The duration is in seconds and the seek bar works in milliseconds, so 90
						// s gives a max of 90000.
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				restoreProgress(audioItem.uri);

				updateGotoItem();
				updateMenuItems();
				refreshPlaybackState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceLookup.getName(this, sourceId)).append(")");
			}
		}
	}
	
	private void setTotalTime(String time) {
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(time);
		}
	}

	/**
	 * Pulls the state the STATE_CHANGED broadcast would carry, so a screen opened mid-playback
	 * matches the player. When the service is on another track, only the play button is shown.
	 */
	private void refreshPlaybackState() {
		if (audioService != null) {
			// The service's state belongs to another track, so only the play button is shown.
			if (!isCurrentTrackPlaying()) {
				updatePlayPauseButtons(false);
				stopBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				initSeekBar();
				stopBlink();
				setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				setStatusText(CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				// Stopped: the seek bar is zeroed and then, if the cache has a saved position,
				// moved to it.
				resetProgress();
				restoreProgress(getCurrentFileUri());
				stopBlink();
				setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
						showStatus(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again and fills it from the live player when the service is prepared
	 * on this track, or from the saved cache level otherwise. It then installs the drag listener;
	 * with no bound service it does nothing.
	 */
	private void initSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
			boolean streaming = isPlaylistActive();
			boolean playing = streaming;
			if (playing) {
				playing = (audioService.currentTrackIndex == trackIndex);
			}
			
			// Here the max is the service's duration, which overrides the seconds-based max set in
			// showTrack.
			if (audioService.isPrepared() && playing) {
				seekBar.setMax(audioService.getDuration());
				
				int progress = audioService.getCurrentPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
		
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				}
				else {
					setTotalTime("0:00");
				}
				
				// Starts the once-a-second progress loop only while actually playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
	        }
	        else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					int progress = audioCacheService.getPosition(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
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
	        		// Only user drags count: they seek the player when this track is active, and
	        		// they save the position as the cache level, so the next play starts from
	        		// there through getSeekPosition.
	        		if (fromUser) {
		        		if (audioService != null) {
		        			boolean streaming = isPlaylistActive();
		        			boolean playing = streaming;
		        			if (playing) {
		        				playing = (audioService.currentTrackIndex == trackIndex);
		        			}
		        			if (playing) {
			        			audioService.seekTo(progress);
		        			}
		        			setCurrentTime(TimeFormatter.formatTime(progress));
		        			if (audioCacheService != null) {
		        				audioCacheService.setLevel(getCurrentFileUri(), progress);
		        			}
		        		}
	        		}
	        	}          
	        });

	        updatePlayPauseButtons(audioService.isPlaying() && playing);
	    }
	}

	/**
	 * -1 means derive the tint from the toolbar theme's text colour, keeping the previous tint
	 * when the theme attribute is missing; any other value is used as given. SRC_IN recolours the
	 * icon shapes.
	 */
	private void applyTintColor(int tint) {
		if (tint == (-1)) {
			int tintTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (tintTheme != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tintTheme));
			}
		}
		else {
			tintColor = tint;
		}

		ImageView playButtonImage = (ImageView)findViewById(R.id.play);
		if (playButtonImage != null) {
			playButtonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(tintColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(tintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}
	
	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu, but only when a value changes,
	 * and rebuilds the menu only in that case. Here cancel follows DOWNLOADING alone.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean enabled = (audioItem != null) && audioItem.isRemote() && !audioCacheService.isDownloaded(fileUri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = enabled && isDownloadable(fileUri);
				if (visible != shouldShow) {
					changed = true;
					downloadItem.setVisible(shouldShow);
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldShow = enabled && isDownloading(fileUri);
				if (visible != shouldShow) {
					changed = true;
					cancelDownloadItem.setVisible(shouldShow);
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldShow = audioCacheService.isDownloaded(getCurrentFileUri());
				if (visible != shouldShow) {
					changed = true;
					deleteItem.setVisible(shouldShow);
				}
			}
		}
		else {
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = false;
				if (visible != shouldShow) {
					changed = true;
					downloadItem.setVisible(shouldShow);
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldShow = false;
				if (visible != shouldShow) {
					changed = true;
					cancelDownloadItem.setVisible(shouldShow);
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldShow = false;
				if (visible != shouldShow) {
					changed = true;
					deleteItem.setVisible(shouldShow);
				}
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shown when the service is bound, a track is displayed, this playlist is active in the
	 * service, and its current index differs from the shown one; the menu is rebuilt only when
	 * visibility changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean shouldShow = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (visible != shouldShow) {
				gotoCurrentTrackItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

}
