/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services, AudioService for playback and AudioCacheService for downloads, saved
 * positions and per-file cache states. onStart loads the playlist, shows the track, binds both
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them, and clears the cached view references. showTrack is the main refresh path: it
 * sets trackIndex and then redraws the texts, the seek bar, the status line and the menu items.
 * Playback and download requests go out as service calls or Intents, and their results come back
 * as broadcasts. Every callback checks for null services, because either one may be unbound at any
 * time.
 */
package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
import com.callara.CacheItem.CacheState;

import java.util.Date;

/**
 * Screen activity whose behaviour depends on the fields playlist, trackIndex, audioService and
 * audioCacheService, each of which can be null, so every path checks them before use.
 */
public class Podcast38342_Episode extends AndromoActivity {

	/**
	 * Static, so every instance of this screen shares it. It gates the download entries in the
	 * context menu and in onPrepareOptionsMenu, but not the checks in updateMenuItems.
	 */
	private static boolean downloadEnabled;

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The audio_episode_main layout must contain the ViewStub with id music_controls that onCreate
	 * inflates into the episode controls.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	// ------------------------------------------------------------------------
	// Parent activities.
	// ------------------------------------------------------------------------

	private static NavigationHelper parentReachability = new NavigationHelper();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * The reachability answer is delegated to the shared NavigationHelper with the "material" key.
	 * The parent class names come from the string array above.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}
	
	// ------------------------------------------------------------------------
	// Onscreen controls.
	// ------------------------------------------------------------------------
	
 	private SeekBar seekBar;
 	/**
 	 * These view references are filled lazily by findViewById the first time a helper needs them.
 	 * onStop clears statusText and seekBar, so they are looked up again after the next start.
 	 */
 	private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;

	/**
	 * Shown and updated only by FileDownloader PROGRESS broadcasts for the shown track, and hidden
	 * by hideDownloadProgress on completion, cancel, error or a track change.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Both listeners are kept as fields so that updatePlayPauseButtons can swap the handler of the
	 * buttons container between them without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

 	/**
 	 * Uses the playerType field, which onStart fills from the play-mode preference, so a tap
 	 * follows the user's default mode rather than forcing streaming.
 	 */
 	final class PlayClickListener implements View.OnClickListener {
		
    	@Override
    	public void onClick(View view) {
    		startPlayback(playerType);
	    	getActivityTitleForAnalytics();
    	}
    }
  
    final class PauseClickListener implements View.OnClickListener {
		
    	@Override
    	public void onClick(View view) {
    		pausePlayback();
    	}
    }	
    
	/**
	 * A white tint is read as "no tint chosen". The text colour of the toolbar_theme attribute's
	 * theme is then used, and toolbarTint keeps its earlier value if the theme has no such
	 * attribute. The chosen tint is then applied to both buttons and to every text view of the
	 * episode header and controls.
	 */
	private void applyToolbarColor(int tintedText) {
		if (tintedText == Color.WHITE) {
			int toolbarTintThemeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// A resource id of 0 means the attribute is not defined in the current theme, so there
			// is no themed context to read a colour from.
			if (toolbarTintThemeResource != 0) {
				tintedText = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTintThemeResource));
				toolbarTint = tintedText;
			}
		}
		else {
			toolbarTint = tintedText;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps the icon's alpha shape and replaces its colour, so the play and pause
			// glyphs take the tint exactly.
			play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarTint);
		}

		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(toolbarTint);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarTint);
		}

		TextView leader = (TextView) findViewById(R.id.track_text);
		if (leader != null) {
			leader.setTextColor(toolbarTint);
		}

		TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(toolbarTint);
		}
	}
    
	/**
	 * startService runs first so the service keeps running after this screen unbinds. A bind is
	 * made only when no connection exists; when already connected, onServiceConnected will not
	 * fire again, so the seek bar is refreshed here instead.
	 */
	private void startAudioService(Intent service) {
		startService(service);
		if (!audioServiceConnected) {
			// Set before bindService so that onStart does not bind a second time and onStop knows
			// there is a binding to release, even before the connection callback arrives.
			audioBindRequested = true;
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	// ------------------------------------------------------------------------
	// Track Intent handling.
	// ------------------------------------------------------------------------
	
	int podcastIndex = -1;
	
	/**
	 * Keeps one entry per id in a menu that several branches of onCreateContextMenu may try to
	 * fill with the same item.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResource) {
		if( menu.findItem(id) == null ) {
			menu.add(Menu.NONE, id, Menu.NONE, titleResource);
		}
	}
	
	/**
	 * STOPPED and READY show an empty status line; any other state shows the label that CacheState
	 * gives for this context.
	 */
	private void setStatusText(final CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Chooses one of three routes. Local files and assets are played at once. Remote files that
	 * are already downloaded are played from the cache, and remote files that are not are either
	 * streamed when the requested type is STREAM, or else queued for download. Each play route
	 * passes the seek bar position to the service and also stores it in the cache, so the position
	 * survives a restart.
	 */
	private void startPlayback(PlayerType playerType) {
		// Does nothing when there is no playlist or trackIndex is out of range, for example -1
		// before showTrack has run.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The playlist is handed to a bound service before the PLAY intent arrives, so the
		// intent's TRACK_INDEX refers to the same list that this screen shows.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (item.isLocalFile() || item.isAsset()) {
			Intent intent = new Intent("com.callara.audio.action.PLAY", null, this.getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			// The progress is in milliseconds, because showTrack sets the bar maximum to duration
			// times 1000. A bar at 90000 therefore asks the service to start at 1:30, and the same
			// value is saved as the cache level.
			int seekTo = getSeekProgress();
			intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setLevel(item.uri, seekTo);
			}

			CacheState state = CacheState.PLAYING;
			setStatusText(state);
			startAudioService(intent);
		} else if (item.isRemote()) {
			// Remote items need the cache service to tell whether a local copy exists; without it
			// no route is tried and only a toast is shown.
			if (audioCacheService != null) {
				if (audioCacheService.isDownloaded(item.uri)) {
					Intent intent = new Intent("com.callara.audio.action.PLAY", null,
							this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
					audioCacheService.setLevel(item.uri, seekTo);

					CacheState state;
					// This checks whether the service's current item is this screen's file. If it
					// is and the service is still streaming it, the label says STREAMING even
					// though the download has finished.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
						if (audioService.isStreaming()) {
							state = CacheState.STREAMING;
						} else {
							state = CacheState.PLAYING;
						}
					} else {
						state = CacheState.PLAYING;
					}
					setStatusText(state);
					startAudioService(intent);
				} else if (playerType == PlayerType.STREAM) {
					// playerType here is the method argument, not the field, so the context menu's
					// Stream entry streams even when the preference would download.
					Intent intent = new Intent("com.callara.audio.action.PLAY", null,
							this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
					audioCacheService.setLevel(item.uri, seekTo);

					CacheState state;
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {

						// The service may already be playing a cached copy of this file, and then
						// the label is PLAYING rather than STREAMING.
						if (audioService.isPlayingCachedFile()) {
							state = CacheState.PLAYING;
						} else {
							state = CacheState.STREAMING;
						}
					} else {
						state = CacheState.STREAMING;
					}

					setStatusText(state);
					startAudioService(intent);
				} else if (canDownload(item.uri)) {
					// Reached only when the cache reports no queued, active or finished download
					// and no playback. The seek position is stored first so that playback after
					// the download can start there. A refused download or missing external storage
					// is reported with a toast.
					String url = item.uri;
					if (url != null && url.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setLevel(item.uri, getSeekProgress());
							if (!audioCacheService.download(url, true)) {
								Toast.makeText(Podcast38342_Episode.this,
										R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									Podcast38342_Episode.this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				// No cache service is bound, so a remote item can be neither checked nor
				// downloaded.
				Toast.makeText(Podcast38342_Episode.this, R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private int toolbarColor;
	/**
	 * Starting tint for the controls, used until applyToolbarColor takes a theme or swatch colour.
	 */
	private int toolbarTint = -536870913;

	/**
	 * A white swatch background is treated as "no colour", so the controls and header keep their
	 * layout backgrounds. The text tint is still applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintedText) {
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(tintedText);
	}

	/**
	 * Exactly one of play and pause stays visible. The container gets the matching listener, so a
	 * tap anywhere on it does what the visible button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		if( playButton == null ) {					
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if( pauseButton == null ) {					
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if( playButton != null ) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if( pauseButton != null ) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private boolean blinkVisible;
	
	/**
	 * Each tick toggles the current-time text between visible and invisible. The flag flips only
	 * when the view exists, so the pattern restarts cleanly once the view is found.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if( timeCurrentText != null ) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Forces the time text back to visible, so stopping in the middle of a blink cycle never
	 * leaves it hidden.
	 */
	private void stopBlink() {
		
		if( blinkController != null ) {
			blinkController.stop();
		}
		if( timeCurrentText != null ) {
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts from the visible state; the first tick then hides the text because blinkVisible
	 * starts false.
	 */
	private void startBlink() {
		
		if( blinkController != null && timeCurrentText != null ) {
			blinkController.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs once a second by posting itself on the seek bar. It re-posts only while the service
	 * reports isPlaying, so a pause or stop ends the loop. The bar moves only when the service is
	 * on this playlist and on the shown track, and a position of 0 or less shows 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				
				boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playingCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
				
				if (playingCurrentTrack) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True when the service holds this screen's playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Looks only for an active download; queued downloads count as not downloading here.
	 */
	private boolean isDownloading(String url) {
		
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getStatus(url);
		if (state == CacheState.DOWNLOADING) {
			return true;
		}

		return false;
	}

	/**
	 * Compares the playlist's own current index with the shown track. This is used to decide
	 * whether "go to current track" would move anywhere.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Counts queued downloads too; the context menu and onPrepareOptionsMenu use it to offer
	 * Cancel as soon as a request is queued.
	 */
	private boolean isQueuedOrDownloading(String url) {
		
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getStatus(url);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
			return true;
		}

		return false;
	}

	/**
	 * True only when the bound service holds this playlist and its current track index equals
	 * trackIndex.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty URL never matches, so a broadcast without a URL cannot be taken for the
	 * shown track.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentFileUri());
	}

	/**
	 * Returns NONE while the cache service is unbound, which the callers treat as "no cache
	 * entry".
	 */
	private CacheState getCacheStatus(String url) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(url);
		}

		return CacheState.NONE;
	}

	/**
	 * Refuses when the file is queued, downloading, downloaded or playing. Any other state, such
	 * as NONE, STREAMING, PAUSED, CANCELLED or ERROR, allows a new download.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getStatus(url);
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED
				|| state == CacheState.PLAYING) {
			return false;
		}

		return true;
	}

	/**
	 * Acts only when the service is on this playlist and this track. The cache status is set to
	 * PAUSED before the PAUSE intent is sent, so the status line does not fall back to an older
	 * state in between.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.callara.audio.action.PAUSE", null,
					this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private SeekBar getSeekBar() {
		
		if( seekBar == null ) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns 0 when no seek bar exists, so playback then starts at the beginning.
	 */
	private int getSeekProgress() {
		
		if( getSeekBar() != null ) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void showStatusMessage(String message) {
		
		if( statusText == null ) {
			statusText = (TextView) findViewById(R.id.status_text);
		}			
		if( statusText != null ) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Returns an empty string when no playlist or item exists. isCurrentFile rejects empty values,
	 * and every broadcast handler requires a non-empty URI, so such a value matches nothing.
	 */
	private String getCurrentFileUri() {
		
		if( playlist != null ) {					
			AudioItem item = playlist.getItem(trackIndex);
			if( item != null ) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * NONE counts as "unknown" and is replaced by the caller's default. A file with no entry that
	 * is Playing shows PLAYING, while one the cache marks DOWNLOADED keeps that label.
	 */
	private CacheState getStatusOrDefault(String url, CacheState defaultState) {
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(url);
		}

		if (state != CacheState.NONE) {
			return state;
		} else {
			return defaultState;
		}
	}

	/**
	 * Does nothing while unbound; cacheConnection calls it again once the cache service connects.
	 */
	private void updateStatusFor(String url) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(url));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The position comes from what setLevel stored earlier, in milliseconds. A stored 65000 puts
	 * the bar at 65000 and sets the time text; zero, or no stored value, resets the bar to 0:00.
	 */
	private void restoreSavedProgress(String url) {
		if (audioCacheService != null) {
			int position = audioCacheService.getPosition(url);

			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			} else {
				resetProgress();
			}
		}
	}

	private MenuItem goToCurrentTrackItem;

	/**
	 * Visible only with a bound service, a shown track, the same playlist in the service, and a
	 * playlist current index that differs from the shown one. The menu is invalidated only when
	 * visibility changes, not on every call.
	 */
	private void updateGoToTrackItem() {
		if (goToCurrentTrackItem == null) {
			return;
		}

		boolean goToCurrentItemChanges = goToCurrentTrackItem.isVisible();
		boolean goToCurrentItemVisible = audioService != null && trackIndex != -1 && isPlaylistActive()
				&& !isCurrentTrack();

		if (goToCurrentItemChanges != goToCurrentItemVisible) {
			goToCurrentTrackItem.setVisible(goToCurrentItemVisible);
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTimeText(String text) {

		if( timeTotalText == null ) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if( timeTotalText != null ) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * Captured in onCreateOptionsMenu and null until then, so updates made before the menu exists
	 * are skipped.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Recomputes the Download, Cancel and Delete items and invalidates the menu once if any
	 * visibility changed. The invalidation makes the framework run onPrepareOptionsMenu again,
	 * which also applies the downloadEnabled gate. Without a bound cache service or a playlist,
	 * all three items are hidden.
	 */
	private void updateMenuItems() {
		
		if (audioCacheService != null && playlist != null) {
			boolean needInvalidate = false;
			String currentUrl = getCurrentFileUri();
			
			boolean canDownload = false;
			
			AudioItem item = playlist.getItem(trackIndex);
			// canDownload is false once the file is downloaded; delete is shown only then.
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(currentUrl)) {
				canDownload = true;
			}

			if (downloadItem != null) {
				boolean isDownloadVisible = downloadItem.isVisible();
				// The local flag covers "remote and not downloaded", and the method adds the
				// cache-state check. A remote file that is QUEUED thus gives false and the
				// Download item is hidden.
				boolean isDownloadEnabled = canDownload && Podcast38342_Episode.this.canDownload(currentUrl);
				if (isDownloadVisible != isDownloadEnabled) {
					downloadItem.setVisible(isDownloadEnabled);
					needInvalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Uses isDownloading, so the Cancel item appears here only once the download is
				// active, not while it is queued.
				boolean cancelVisible = canDownload && isDownloading(currentUrl);

				if (wasVisible != cancelVisible) {
					cancelDownloadItem.setVisible(cancelVisible);
					needInvalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean deleteVisible = audioCacheService.isDownloaded(getCurrentFileUri());

				if (wasVisible != deleteVisible) {
					deleteItem.setVisible(deleteVisible);
					needInvalidate = true;
				}
			}

			if (needInvalidate) {
				supportInvalidateOptionsMenu();
			}
		} else {
			boolean needInvalidate = false;

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}

			if (needInvalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTimeText(String text) {

		if( timeCurrentText == null ) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if( timeCurrentText != null ) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * An index with no playlist item is ignored and the previous track stays shown. trackIndex is
	 * set first, so every helper called afterwards works on the new track.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String dateText = "";
		// A date that DateParser can read is shown relative to now and abbreviated; a date it
		// cannot read is shown as the raw string. An empty or missing date hides the date view.
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
						.toString();
			} else {
				dateText = item.date;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is 1-based for display: index 0 in a playlist of 12 items gives the
			// arguments 1 and 12.
			String position = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(position);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);
		}

		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateView != null) {
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		} else if (dateView != null) {
			dateView.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// Episodes carry no artist, so the artist views stay hidden.
		String artist = "";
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
		} else {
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

		updateStatusFor(item.uri);
		// The download bar stays as it is while this file downloads, so the next PROGRESS
		// broadcast keeps updating it; any other state hides it.
		if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// item.duration is in seconds and the seek bar works in milliseconds, so 1800 seconds
		// gives a maximum of 1800000. When the duration is 0 or less, the total text and the
		// maximum keep their previous values.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// The saved cache position is drawn after the maximum is set, and before
		// syncPlaybackState. A live service position then replaces it if this track is playing.
		restoreSavedProgress(item.uri);

		updateGoToTrackItem();
		updateMenuItems();
		syncPlaybackState();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastIndex)).append(")");
	}

	/**
	 * Maps the service's PlaybackState onto the buttons, the blink, the seek bar and the status
	 * line for the shown track. Playing refreshes the bar and starts the blink, Paused stops it,
	 * and Stopped clears the bar and then redraws any saved position. Preparing shows a buffering
	 * message only for remote items without a local copy, and returns early so that message is not
	 * overwritten.
	 */
	private void syncPlaybackState() {
		
		if (audioService != null) {
			// The service's state belongs to another track, so only the play button is shown.
			if (!isPlayingCurrentTrack()) {
				updatePlayPauseButtons(false);
				stopBlink();
				return;
			}
			final boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);

			// A state other than the four handled values returns without touching the status line.
			PlaybackState state = audioService.getPlaybackState();

			CacheState cacheState = null;

			if (state == PlaybackState.Playing) {
				updateSeekBar();
				startBlink();

				cacheState = getStatusOrDefault(getCurrentFileUri(), CacheState.PLAYING);
			} else if (state == PlaybackState.Paused) {
				cacheState = CacheState.PAUSED;

				stopBlink();
			} else if (state == PlaybackState.Stopped) {
				// resetProgress runs first, so a file with no saved position ends at 0:00 rather
				// than at the last live position.
				resetProgress();
				restoreSavedProgress(getCurrentFileUri());
				startBlink();

				cacheState = getStatusOrDefault(getCurrentFileUri(), CacheState.STOPPED);
			} else if (state == PlaybackState.Preparing) {
				startBlink();

				if (playlist != null) {
					AudioItem current = playlist.getItem(trackIndex);

					if (current != null && current.isRemote()
							&& (audioCacheService == null || !audioCacheService.isDownloaded(current.uri))) {
						showStatusMessage(getString(R.string.buffering));
					}
				}

				return;
			} else {
				return;
			}

			setStatusText(cacheState);
		} else {
			return;
		}
	}
	
	/**
	 * Unlike getSeekBar, this always looks the view up again, since it may run before the field is
	 * set or after onStop cleared it. With a prepared service on this track it shows the live
	 * position and duration and starts the one-second updater; otherwise it shows the cached
	 * position. It then installs the drag listener and syncs the buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		
		boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean playingCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
		
		if (audioService.isPrepared() && playingCurrentTrack) {
			// The service's duration in milliseconds replaces the item.duration times 1000 maximum
			// from showTrack, because it comes from the prepared media.
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getCurrentPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
			
			// Starts the positionUpdater loop only while playing; each call here posts one more
			// update.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(positionUpdater, 1000);
			}
		} else {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}

			// Without live playback, the position saved in the cache is shown, so an episode left
			// at 12:00 reopens at 12:00.
			if (audioCacheService != null && item != null) {
				int position = audioCacheService.getPosition(item.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				// With no cache service or no item, only the bar is reset and the time text keeps
				// its current value.
				seekBar.setProgress(0);
			}
		}

		// Only drags made by the user are acted on, so the setProgress calls from the updater and
		// the broadcasts are not sent back to the service as seeks.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The service is asked to seek only when it is on this track. In every user-drag
				// case the position is saved in the cache, so a later Play starts from the dragged
				// point through getSeekProgress.
				if (fromUser && audioService != null) {
					boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playingCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
					
					if (playlistActive && playingCurrentTrack) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.formatTime(progress));

					if (audioCacheService != null) {
						audioCacheService.setLevel(getCurrentFileUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying() && playingCurrentTrack);
	}

	private void resetProgress() {
		
		if( seekBar == null ) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}			
		if( seekBar != null ) {
			seekBar.setProgress(0);
		}			
		setCurrentTimeText("0:00");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Podcast38342_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		
		return "Podcast Episode";
	}
	
	/**
	 * finish is called before the superclass handling, so this screen closes rather than taking
	 * any other back behaviour.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/** 
 	 * Called when a context menu is about to be shown. Unlike onPrepareOptionsMenu() which is called each time the 
 	 * Options menu is requested, this is only called once for each type of the context menu (unless you 
 	 * call unregisterForContextMenu(android.view.View) and then again register the View to create a new menu). 
 	 * menu - The context menu that is being built 
 	 * v - The view for which the context menu is being built 
 	 * menuInfo - Extra information about the item for which the context menu should be shown. This information will vary 
 	 * depending on the class of v 
 	 */
 	@Override
 	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if( menu == null )
			return;
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Builds the item list from the cache and playback state. The first branch covers remote
		// items not yet downloaded; the second covers local files, assets and downloaded items.
		// Rewind and Delete are added after both branches, and nothing is added while the cache
		// service or playlist is missing.
		if (audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(currentUrl)) {
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				CacheState state = getCacheStatus(getCurrentFileUri());
				// Decides whether to offer Stream, which is hidden while the file is streaming,
				// downloading, downloaded, playing or paused. The cache null check repeats the
				// enclosing condition.
				boolean isDownloadable = audioCacheService != null
						&& (state != CacheState.STREAMING
								&& state != CacheState.DOWNLOADING
								&& state != CacheState.DOWNLOADED
								&& state != CacheState.PLAYING
								&& state != CacheState.PAUSED);

				if (isDownloadable) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else { // Not downloadable, or already downloaded.

				// With no bound service, isPlayingCurrentTrack is false, so only Play is added and
				// the service is not touched.
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}

			// Reads the seekBar field directly, which is null after onStop until a helper looks it
			// up again, and Rewind is then not offered.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isDownloaded(getCurrentFileUri())) {
				addMenuItemIfMissing(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * These ids are matched again in onContextItemSelected, so a new context entry needs both a
	 * constant here and a case there.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;

	private static final int CONTEXT_MENU_DELETE = 19;

	/** 
	 * This hook is called whenever an item in a context menu is selected.
	 * item - The context menu item that was selected.
	 * Returns
	 * boolean True if the menu item was processed, false if it was not.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
 		/* Switch on the ID of the item, to get what the user selected. */
 		switch( item.getItemId() ) {
		case CONTEXT_MENU_DOWNLOAD:
 			{
				// With a bound cache service the download starts directly. Otherwise a DOWNLOAD
				// intent starts AudioCacheService with the same URI and AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				} else {
					Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
							Podcast38342_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				return true; 
 			}
 			
		// Needs a playlist item to build the pending play intent. If there is no playlist or item,
		// nothing is requested and the case still reports the event as handled.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
 			{
 				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// IdGenerator.nextId() gives each pending intent its own request code, so
						// an earlier download-and-play intent is not reused.
						final PendingIntent playIntent = Podcast38342.buildPendingPlayIntent(Podcast38342_Episode.this,
								playlist, trackIndex, audioItem.title, IdGenerator.nextId());

						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
						} else {
							Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
									Podcast38342_Episode.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.callara.extra.AUTOPLAY", true);
							intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						// The break leaves the switch to the shared tail below, which also returns
						// true.
						break;
					}
				}
					
				return true;
 			}

		case CONTEXT_MENU_CANCEL_DOWNLOAD:
 			{
 				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}

 				return true;
 			}
 			
 		// Forces the STREAM route of startPlayback whatever the preference is, then goes to the
 		// shared tail.
 		case CONTEXT_MENU_STREAM:
 			{
 				startPlayback(PlayerType.STREAM);
 				break;
 			}
 			
 		// Uses the preference-based player type, the same as a tap on the play button.
 		case CONTEXT_MENU_PLAY:
 			{
 				startPlayback(playerType);
 				break;
 			}
 			
 		// Pauses only when the service is on this very track; the check repeats the one inside
 		// pausePlayback.
 		case CONTEXT_MENU_PAUSE:
 			{
 				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
 				
 				return true;
 			}
 			
 		// Stops whenever the service holds this playlist, even when it is playing a different
 		// track of it.
 		case CONTEXT_MENU_STOP:
 			{
 				if (isPlaylistActive()) {
					Intent intent = new Intent("com.callara.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
 				return true;
 			}
 			
 		// Seeks the service to 0 whenever it holds this playlist. The cache position is cleared
 		// for the playlist's current item, and the bar is reset only when that item is the shown
 		// track.
 		case CONTEXT_MENU_REWIND:
 			{
 				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setLevel(current.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

 				return true;
 			}
 			
 		// Deletes through the bound service or, when unbound, through a DELETE intent. The DELETED
 		// broadcast then updates this screen.
 		case CONTEXT_MENU_DELETE:
 			{
 				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
							Podcast38342_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				
 				return true;
 			}
 			
 	 		default:
 	 			return super.onContextItemSelected(item);
 		}
 		
 		// Reached only by the cases that break: Download-and-play with an item, Stream and Play.
 		getActivityTitleForAnalytics();
 		
 		return true;
 	}

	/**
 	 * Called when the activity is starting.
 	 * savedInstanceState - If the activity is being re-initialized after previously being shut down then this Bundle 
 	 * contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
 	 */
 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		
 		/* Call through to Android. */
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart registers the three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
 		
		setToolbarTitle(R.string.Podcast38342_activity_title);
		
		// The stub is replaced by the episode_controls layout. With NO_ID, the inflated root keeps
		// whatever id that layout gives it.
		ViewStub st = (ViewStub) findViewById(R.id.music_controls);
		if (st != null) {
			st.setLayoutResource(R.layout.episode_controls);
			st.setInflatedId(View.NO_ID);
			View inflated = st.inflate();
			if (inflated == null) {
				st.setVisibility(View.GONE);
			}
		}
		
		// Each control is registered for the context menu, so a long press on play, pause or their
		// container opens the episode's action menu.
		if( playButton == null ) {					
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if( playButton != null ) {					
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}			
		if( pauseButton == null ) {					
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if( pauseButton != null ) {					
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}			
		if( buttonsView == null ) {
			buttonsView = findViewById(R.id.buttons);
		}			
		if( buttonsView != null ) {
			registerForContextMenu(buttonsView);
		}
		
		/* Find the index of the podcast this activity represents. */
		if (podcastIndex == -1) {
			// Looked up once per instance; -1 means not yet resolved.
			podcastIndex = ResourceLookup.getId(this, "com.callara.Podcast38342");
		}
		
		// Only trackIndex is restored here. onStart later loads the playlist and calls showTrack
		// with it, which draws the restored track.
		if( savedInstanceState != null ) {
			/* Get current track index. */
			trackIndex = savedInstanceState.getInt(BUNDLE_SAVED_STATE_TRACK_KEY);

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
						int index = intent.getIntExtra("TRACK_INDEX", -1);
						// The playlist is reloaded from the manager before the intent's index is
						// shown, so the index refers to the current list.
						playlist = Podcast38342_PlaylistManager.getPlaylist();
						showTrack(index);
				}
			}
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// White means no swatch yet, so the theme tint is applied until onToolbarSwatchReady
		// supplies one.
		applyToolbarColor(Color.WHITE);
 	}
 	
    private static final String BUNDLE_SAVED_STATE_TRACK_KEY = "Track";
    private boolean shareEnabled = true;
    
	// ------------------------------------------------------------------------
	// Receivers.
	// ------------------------------------------------------------------------
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Handles cache broadcasts, and nearly every branch acts only when the broadcast's URI equals
	 * the shown track's URI. A download that finishes, is found in the cache, is deleted,
	 * cancelled or fails updates the status line and the menu items for that track.
	 */
	public class AudioCacheServiceReceiver	extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the loading of one of the two cache files that this screen selects in
			// cacheConnection refreshes the menu.
			if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.callara.extra.FILENAME");
				if( file != null &&
						( file.equals("audio_cache.dat") ||
								file.equals("Podcast38342_cache.dat") ) ) {

					updateMenuItems();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						hideDownloadProgress();
						updateMenuItems();

						setStatusText(CacheState.DOWNLOADED);

						if (fromUri != null && audioCacheService != null && playlist != null) {

							// The service position is saved with the DOWNLOADED status, so the
							// finished file resumes where the stream was. -1 means this track is not
							// playing or paused, and then only the status is changed.
							int position = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())
									? audioService.getCurrentPosition() : -1;
							if (position != -1) {
								audioCacheService.setLevelWithStatus(fromUri, position,
										CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a "deleted" message, then replaces it after 4500 ms with the live playback
				// state or the current cache state. The handler runs that refresh on the main
				// thread.
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						showStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									CacheState state;
									if (audioService != null) {
										if (audioService.isPlaying()) {
											state = CacheState.PLAYING;
											setStatusText(state);
										} else if (audioService.isPaused()) {
											state = CacheState.PAUSED;
											setStatusText(state);
										} else if (audioCacheService != null) {
											state = audioCacheService.getStatus(getCurrentFileUri());
											setStatusText(state);
										}
									} else if (audioCacheService != null) {
										state = audioCacheService.getStatus(getCurrentFileUri());
										setStatusText(state);
									}

									updateMenuItems();
								}
								
							}, 4500);
						}
						
						Toast.makeText(Podcast38342_Episode.this, context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Cache-level cancel; unlike the FileDownloader cancel below, the progress bar is
				// not hidden here.
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						setStatusText(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}

						updateMenuItems();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file in the FILE extra rather than FROM_URI.
				String fromFile = intent.getStringExtra("com.callara.extra.FILE");
				if (fromFile != null && fromFile.length() > 0) {
					if (fromFile.equals(getCurrentFileUri())) {
						String stateName = intent.getStringExtra("com.callara.extra.STATUS");
						if (stateName != null) {
							// valueOf throws for a name that matches no CacheState constant, so
							// the sender must use the enum's exact names.
							CacheState state = CacheState.valueOf(stateName);
							setStatusText(state);

							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles the downloader's byte progress, cancel and error broadcasts for the shown track,
	 * keeping the progress bar, status text and menu items in step.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Progress also refreshes the menu, so Download changes to Cancel as soon as bytes
			// start to arrive.
			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
						// With a known total, a byte-count progress is shown and the bar hides
						// once progress reaches the total. With total 0, only the byte count is
						// shown. Both values go through toProgressValue, so large byte counts fit
						// the bar's int range.
						if (total > 0) {
							showStatusMessage(TimeFormatter.formatProgress(context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize)));

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(TimeFormatter.toProgressValue(total));
								downloadProgress.setProgress(TimeFormatter.toProgressValue(progress));
								downloadProgress.setVisibility(TimeFormatter.toProgressValue(progress) < TimeFormatter
										.toProgressValue(total) ? View.VISIBLE : View.GONE);
							}
						} else {
							showStatusMessage(TimeFormatter.formatBytes(context, progress,
									context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			} else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						setStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
				// A non-empty error message from the sender is shown in the status line; otherwise
				// the generic ERROR label is used.
				String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						String errorMessage = intent
								.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Reflects playback events from AudioService. State changes are applied only for the
	 * playlist's current item when that item is the shown track; any other state change clears the
	 * bar and shows the play button.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.callara.extra.STATE");
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

				// Uses the playlist's current index and the item carried in the broadcast, not the
				// service's currentTrackIndex, to decide whether the shown track is the one
				// playing.
				boolean playingCurrentTrack = item != null && playlist != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem());

				if (playerType == 2 && playlist != null && item != null && playingCurrentTrack) {
					// valueOf throws for a missing or unknown state name. Preparing leaves
					// cacheState null, so the buffering message is not replaced.
					PlaybackState state = PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					CacheState cacheState = null;

					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						cacheState = getStatusOrDefault(getCurrentFileUri(), CacheState.PLAYING);
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						cacheState = CacheState.PAUSED;
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						cacheState = getStatusOrDefault(getCurrentFileUri(), CacheState.STOPPED);
					} else if (state == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem current = playlist.getItem(trackIndex);

							if (current != null && current.isRemote()
									&& (audioCacheService == null || !audioCacheService.isDownloaded(current.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
					}

					if (cacheState != null) {
						setStatusText(cacheState);
					}

					// Only the Playing state refreshes the "go to current track" item, because
					// playback may have moved to another track.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				}
				else {
					// Another track or player is active, so this screen shows a stopped, blinking
					// 0:00 with the play button.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				// Applies only to the shown file. The position goes both to the seek bar and to
				// the cache, so reopening the episode resumes there.
				String fromUri = intent.getStringExtra("com.callara.extra.FILE");
				if (isCurrentFile(fromUri)) {
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					if (audioCacheService != null) {
						audioCacheService.setLevel(fromUri, position);
					}
				}
			} else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update.
			} else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
				// A track change to the one already shown, or in another playlist, is ignored. An
				// index of -1 is rejected inside showTrack, because getItem gives no item for it.
				if (index != trackIndex && isPlaylistActive()) {
					showTrack(index);
				}
			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				// Ignored while unbound, since the error then cannot belong to this screen's
				// session.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Perform any final cleanup before an activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Stops the blink ticks so they do not keep reaching views of a destroyed screen.
		blinkController.stop();
		super.onDestroy();
	}
	
	/**
	 * This is called for activities that set launchMode to "singleTop" in their package, or if a client used 
	 * the FLAG_ACTIVITY_SINGLE_TOP flag when calling Activity.startActivity. In either case, when the activity 
	 * is re-launched while at the top of the activity stack instead of a new instance of the activity being started, 
	 * onNewIntent() will be called on the existing instance with the Intent that was used to re-launch it.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		
		// The new intent replaces the old one for later getIntent calls. The playlist is swapped
		// only when the manager has one, and an index of -1 keeps the current track.
		if( intent != null ) {
			setIntent(intent);
			
			Playlist localPlaylist = Podcast38342_PlaylistManager.getPlaylist();
			if( localPlaylist != null ) {
				playlist = localPlaylist;
			}
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if( index != -1 ) {
				showTrack(index);
			}
		}
	}
	
	/** 
	 * This hook is called whenever an item in your options menu is selected.
 	 * item - The menu item that was selected.
 	 * Returns
 	 * boolean - Return false to allow normal menu processing to proceed, true to consume it here.
 	 */
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 		
 		/* Switch for which item selected. */
 		switch( item.getItemId() ) {
 		
		// Builds "title (author, subtitle, date) uri" and leaves out the parts that are empty. A
		// title "Ep 5" with no author, subtitle "Show" and a readable date gives "Ep 5 (Show, "
		// plus the short date, then ") " and the URI. An unreadable date is left out.
		case R.id.share:
			{
				String title = "";
				String shareText = getTitle().toString();
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if( audioItem != null ) {
						title = audioItem.title;
	
						String author = audioItem.artist;
						String subtitle = audioItem.album;
						String date = audioItem.date;
						
						boolean existsAuthor = author != null && author.length() > 0;
						boolean existsSubtitle = subtitle != null && subtitle.length() > 0;
						boolean existsDate = date != null && date.length() > 0;
	
						if( existsAuthor || existsSubtitle || existsDate ) {
							title += " (";
							
							if( existsAuthor ) {
								title += author;
								if( existsSubtitle ) {
									title += ", " + subtitle;
								}
								if( existsDate ) {
									Date dateObject = DateParser.parse(date);
									if( dateObject != null ) {
										title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else
							if( existsSubtitle ) {
								title += subtitle;
								
								if( existsDate ) {
									Date dateObject = DateParser.parse(date);
									if( dateObject != null ) {
										title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else
							if( existsDate ) {
								Date dateObject = DateParser.parse(date);
								if( dateObject != null ) {
									title += DateUtils.formatDateTime(this, dateObject.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							title += ")";
						}
						
						title += " ";
						title += audioItem.uri;
					}
					shareText = title;
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The built text is placed into the listening_to string and sent as plain text to
				// whichever app the user picks.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);
			
				return true;
			}

		case R.id.preferences:
		    {
		        Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
		        startActivity(preferencesIntent);
		        return true;
		    }

		// Same route as the context menu's Download: direct when bound, otherwise by intent with
		// AUTOPLAY false.
		case R.id.download:
			{
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				} else {
					Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
							Podcast38342_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.callara.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				return true;
			}

		// Without a bound cache service nothing is sent, unlike Download and Delete, which fall
		// back to an intent.
		case R.id.cancel_download:
			{
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}

				return true;
			}

		case R.id.delete:
			{
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
							Podcast38342_Episode.this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}

				return true;
			}

		case R.id.stop:
			{
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.callara.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
	 		}
 			
 		// Jumps to the playlist's current index. A value of -1 or a missing playlist gives a toast
 		// instead, and the item is still reported as handled.
 		case R.id.goto_current_track:
 			{
 				if (playlist != null) {
					int index = playlist.getCurrentIndex();
 					if( index != -1 ) {
 						showTrack(index);
 						return true;
 					}
 					else {
 						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
 						return true;
 					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return true;
				}
 			}

		// Behaves like the context menu's Rewind: the service seeks to 0, the playlist current
		// item's saved position is cleared, and the bar resets only for the track that is playing.
		case R.id.rewind:
			{
				if (isPlaylistActive()) {

					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setLevel(current.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;
			}
			
 			default:
 				return super.onOptionsItemSelected(item);
 		}
 	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Prepare the Screen's standard options menu to be displayed. This is called right before the menu is shown, 
	 * every time it is shown. You can use this method to efficiently enable/disable items or otherwise dynamically 
	 * modify the contents.
	 * menu - The options menu as last shown or first initialized by onCreateOptionsMenu().
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Here the go-to item also needs a playlist current index other than -1, which
		// updateGoToTrackItem does not check.
		if( goToCurrentTrackItem != null ) {
	 		if( playlist == null || audioService == null ) {
	 			goToCurrentTrackItem.setVisible(false);
	 		}
	 		else {
	 			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	 			int playlistTrackIndex = playlist.getCurrentIndex();
	 			goToCurrentTrackItem.setVisible(isSamePlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
	 		}
		}

		// The download items need downloadEnabled as well as a bound cache and a playlist;
		// otherwise all three are hidden on every menu preparation.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentFileUri();
			boolean canDownload = false;
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isDownloaded(currentUrl)) {
				canDownload = true;
			}

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(currentUrl));
			}

			if (cancelDownloadItem != null) {
				// Cancel is offered while queued as well as while downloading, unlike
				// updateMenuItems, which uses isDownloading.
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUrl));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		} else {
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
	 * This method is called after onStart() when the activity is being re-initialized from a previously saved 
	 * state, given here in savedInstanceState. Most implementations will simply use onCreate(Bundle) to restore 
	 * their state, but it is sometimes convenient to do it here after all of the initialization has been done 
	 * or to allow subclasses to decide whether to use your default implementation. The default implementation 
	 * of this method performs a restore of any view state that had previously been frozen by onSaveInstanceState(Bundle).
	 * This method is called between onStart() and onPostCreate(Bundle).
	 * savedInstanceState - the data most recently supplied in onSaveInstanceState(Bundle).
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Called when the activity will start interacting with the user. At this point your activity is at the top 
	 * of the activity stack, with user input going to it.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Called to retrieve per-instance state from an activity before being killed so that the state can be restored 
	 * in onCreate(Bundle) or onRestoreInstanceState(Bundle) (the Bundle populated by this method will be passed 
	 * to both).
	 * If called, this method will occur before onStop(). There are no guarantees about whether it will occur 
	 * before or after onPause().
	 * outState - Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		/* Call through to Android. */
		super.onSaveInstanceState(savedInstanceState);

		/* Save state for current track. */
		savedInstanceState.putInt(BUNDLE_SAVED_STATE_TRACK_KEY, trackIndex);
	}

	/**
	 * Loads the playlist and shows either the saved trackIndex or the launch intent's index, then
	 * reads the play mode, binds both services and registers the three receivers. updateSeekBar
	 * returns early while the audio service is unbound, and onServiceConnected repeats it once
	 * connected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast38342_PlaylistManager.getPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is bound but not started here, so it is created on demand;
		// startAudioService starts it when playback is requested.
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent serviceIntent = new Intent("com.callara.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started and bound so it keeps running between screens.
		// BIND_IMPORTANT raises its priority while this screen is bound.
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected && audioCacheService != null) {
			// Already connected, so the connection callback will not run again; the two cache
			// files are selected here instead.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38342_cache.dat");
		}
		
		// Receivers are built and registered on each start, because onStop unregisters them and
		// sets the fields back to null.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.callara.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.callara.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter(
					"com.callara.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter(
					"com.callara.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
			cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheServiceFilter);
			}
		}
		
		// Draws the current position at once when the audio service is already bound.
		updateSeekBar();
	}

	/**
	 * Saves the cache and then releases what onStart acquired, so the next start binds and
	 * registers again from scratch.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinds even when only a bind request is pending, and then resets both flags so onStart
		// binds anew.
		if (audioServiceConnected || audioBindRequested) {
			unbindService(audioServiceConnection);

			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		// The cache service is unbound only after it has connected; cacheBindRequested is cleared
		// only on this path.
		if (cacheServiceConnected) {
			unbindService(cacheConnection);

			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Dropped so they are looked up again after the next start, in case the views were
		// recreated.
		statusText = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// These references let the update methods change the items' visibility later without a
		// menu argument.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// When sharing is on, the share item is forced into the action bar with its icon;
		// otherwise it is removed from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		/* Call through to the default implementation. */
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	// ------------------------------------------------------------------------
	// Audio service.
	// ------------------------------------------------------------------------
	
	private AudioService audioService;
	/**
	 * Set only once the connection callback has produced a service reference, and cleared on
	 * disconnect and in onStop.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindRequested;
	
	/**
	 * Reconciles playlists on connect. If the service already holds this playlist, its instance is
	 * adopted so both share the current index and state. If it holds a different one and is
	 * neither preparing, playing nor paused, or holds nothing, it gets this screen's playlist.
	 * Without a local playlist, the service's list is adopted when its player type and activity
	 * class match, and its current track is shown.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cls, IBinder service) {
			// The binder holds a reference to the service; a null result returns before anything
			// is marked as connected.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			if (audioService == null) {
				return;
			}

			audioServiceConnected = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist remotePlaylist = audioService.getPlaylist();
				if (remotePlaylist != null && remotePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(remotePlaylist)) {
						playlist = remotePlaylist;
					} else if (remotePlaylist.playbackState != PlaybackState.Preparing
							&& remotePlaylist.playbackState != PlaybackState.Playing
							&& remotePlaylist.playbackState != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The go-to item depends on the service's playlist, so the menu is rebuilt once
				// the service is known.
				supportInvalidateOptionsMenu();

				// A paused service on this very item keeps the time text steady rather than
				// blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
					AudioItem current = playlist.getCurrentItem();

					if (current != null && current.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				Playlist localPlaylist = audioService.getPlaylist();
				if ((localPlaylist != null) && (localPlaylist.size() > 0)) {
					if (audioService.getPlayerType() == 2) {
						// Matches by full class name or by the fragment stored in the playlist, so
						// only a playlist started from this kind of screen is adopted.
						String localClassName = getClass().getName();
						if (localClassName.equals(localPlaylist.activityClassName)
								|| localClassName.contains(localPlaylist.classNameFragment)) {
							playlist = localPlaylist;

							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// audioBindRequested stays set, so onStart does not bind again. The existing connection
		// receives onServiceConnected once the service is running again.
		@Override
		public void onServiceDisconnected(ComponentName comp) {
			audioServiceConnected = false;

			audioService = null;
		}
	};
	
	// ------------------------------------------------------------------------
	// Cache service.
	// ------------------------------------------------------------------------

	// Caching service.
	private AudioCacheService audioCacheService;
	private boolean cacheServiceConnected = false;
	private boolean cacheBindRequested = false;

	/**
	 * Selects the shared cache file and preloads this podcast's file, then redraws the status line
	 * and menu items for the shown track. The saved position is restored only when the track is
	 * not being played, because then the live position comes from the audio service instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cls, IBinder service) {
			// Marked as connected even if the reference is null; the calls below are then skipped.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceConnected = true;

			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38342_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);

						boolean playingCurrentTrack = audioService != null
								&& isPlaylistActive()
								&& audioService.currentTrackIndex == trackIndex;

						if (!(playingCurrentTrack)) {
							restoreSavedProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};
	
	// ------------------------------------------------------------------------
	// Fields.
	// ------------------------------------------------------------------------

	private Playlist playlist;
	/**
	 * -1 means no track is shown yet. showTrack sets it, and onSaveInstanceState stores it under
	 * the "Track" key.
	 */
	private int trackIndex = -1;
	/**
	 * Replaced in onStart by the play-mode preference; STREAM holds only until then.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created while the activity is constructed on the main thread, so the delayed status refresh
	 * after a delete runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each is null while unregistered; onStart registers only null ones and onStop unregisters
	 * them and sets them back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
}
