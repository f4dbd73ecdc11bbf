/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through two bound services: AudioService for playback and AudioCacheService for
 * the download cache. onCreate either builds the playlist from resource arrays on the spot or asks
 * the playlist manager service to load or expand it. The result comes back as a local broadcast to
 * PlaylistManagerReceiver, which swaps in the new Playlist, syncs it with the audio service and
 * refreshes the list. onStart binds both services and registers four local receivers; onStop saves
 * state, unbinds and unregisters them. Context menu, toolbar and options actions mostly send
 * action intents to AudioService or call the cache service, while CacheSyncTask reconciles cache
 * entries with files on disk and with the current playback state in the background.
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

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class Podcast_1586779862_9e0b23ab34 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance shares one helper; it is consulted only by isParentReachable.
	 */
	private static NavigationHelper activityHelper = new NavigationHelper();

	/**
	 * Gates the Download and Download-and-play context menu entries offered for remote items that
	 * are not yet downloaded.
	 */
	private static boolean downloadEnabled;

	/**
	 * Last text put in the track title view, kept so onSaveInstanceState can store it and onCreate
	 * can show it again after recreation.
	 */
	private String statusText;
	/**
	 * Set when audioServiceConnection connects and cleared in onDestroy; binding is asynchronous,
	 * so nearly every playback path checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered, which is what
	 * keeps onStart from registering it a second time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound turns true only when the cache connection arrives, while cacheStartRequested
	 * blocks a second start and bind during the wait; onStop resets both after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheStartRequested;
	/**
	 * Bound cache service, or null before the connection arrives and after onStop; the adapter,
	 * context menu and CacheSyncTask all read download state through it.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * All four receivers are registered and unregistered through this one manager, so they only
	 * hear broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The most recent CacheSyncTask; each connect or LOADED broadcast replaces it with a new one,
	 * and only the one held here is cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask ;
	/**
	 * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and filled again on every
	 * onPrepareDialog.
	 */
	private View trackInfoView ;
	/**
	 * Scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY ;
	/**
	 * These six strings hold what the track info dialog shows; they are set before
	 * showDialog(DIALOG_TRACK_INFO) and saved across recreation under matching keys.
	 */
	String trackInfoTitle ;
	String trackInfoAlbum ;
	String trackInfoArtist ;
	String trackInfoYear ;
	String trackInfoShoutcast ;
	String trackInfoDescription ;
	/**
	 * Item whose info is being fetched. Non-null while a fetch is pending, and the
	 * TrackInfoListener callback uses exactly that to decide whether its result is still wanted.
	 */
	AudioItem gettingTrackInfoItem ;
	/**
	 * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask ;
	/**
	 * Uri of the last live stream whose metadata fetch failed; isNewHtml compares against it so
	 * the same stream is not fetched again, and it survives recreation through the saved state.
	 */
	volatile String lastBadHtml ;
	/**
	 * True when the track resources need expanding by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once playlist and service are both ready; refreshList and the
	 * audio connection clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int screenRotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The Refresh options item while it is in the menu, or null, which makes showRefreshProgress
	 * defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu replays the request once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the Refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be visible; both dialog buttons clear it, and
	 * onCreate uses a saved true value to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown and, when it matches the service's playlist, the one being played; replaced
	 * whenever the manager broadcasts a loaded or expanded list, or by the service's own instance
	 * on connect.
	 */
	private Playlist playlist;
	private CacheSnapshot adapterData;
	/**
	 * Both updateSeekBarTask and the POSITION_CHANGED handler skip their UI updates while this is
	 * null.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTime and the position handler, and reused afterwards.
	 */
	private TextView currentTimeView;
	/**
	 * Looked up lazily by setStatusText; playTrack and onStop null it so the next update finds the
	 * view again.
	 */
	private TextView titleView;

	/**
	 * Wraps the play intent for use once a download finishes. Flags are 0, so two calls with the
	 * same request code and an equal intent share one PendingIntent. Callers pass
	 * IdGenerator.nextId() to keep them apart.
	 */
	static PendingIntent pendingPlaybackIntent(final Context context,
	                                           final Playlist playlist,
	                                           final int trackIndex,
	                                           final String nowPlayingText,
	                                           final int requestCode) {
		final Intent intent = buildPlayIntent(context,
				playlist,
				trackIndex,
				nowPlayingText);
		// Because this wraps a service intent, whoever fires it starts AudioService directly with
		// the PLAY intent built below.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when
	 * there is a playlist, the playlist manager's prefix and, when non-empty, a title. It also
	 * carries a PendingIntent that would make the playlist manager load this page's JSON file,
	 * created under a fresh IdGenerator id so it is not merged with earlier ones.
	 */
	private static Intent buildPlayIntent(final Context context,
	                                      final Playlist playlist,
	                                      final int trackIndex,
	                                      final String nowPlayingText) {
		final Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
		// The same player type 2 is stamped on audioService.playerType everywhere else in this
		// class.
		intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1586779862_9e0b23ab34_PlaylistManager.getPrefix());
		// An empty title is left out rather than sent as an empty extra.
		if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
			intent.putExtra("com.callara.extra.TITLE", nowPlayingText);
		}
		final Intent loadIntent = Podcast_1586779862_9e0b23ab34_PlaylistManager.createLoadIntent(context, "Podcast_1586779862_9e0b23ab34_playlist.json");
		intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(),
				loadIntent, 0));
		return intent;
	}

	/**
	 * Stays -1 until onCreate fills it from ResourceLookup.getId; it is also passed to
	 * ResourceLookup.getName for the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * Codes 1 to 3 double as the runtime permission request code and as the ringtone kind to apply
	 * once granted; 50 is the activity-result code for the system write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Group ids tell onContextItemSelected which action a menu entry means, while the entry's item
	 * id carries the list position.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Hold the ringtone kind and list position to apply while a permission dialog or the settings
	 * screen is open; -1 means nothing is pending, and each cancel, refusal or completion resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int defaultBackgroundColor = -536870913;
	private int defaultTextColor = -536870913;

	/**
	 * ringtoneAllowed, notificationAllowed and alarmAllowed gate the matching context menu actions
	 * in onContextItemSelected; all three start false.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	/**
	 * When true, every row's context menu gets a Share entry and the share action runs.
	 */
	private boolean shareInMenu = true;
	/**
	 * Controls whether onCreateOptionsMenu keeps the toolbar Share item, shown as an
	 * always-visible action, or removes it.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Background colour reported by onToolbarSwatchReady, kept only when it is not -1.
	 */
	private int toolbarColor ;
	/**
	 * The visibility the blink runnable applies next to the time view; it is flipped after each
	 * tick.
	 */
	private boolean titleBlinkVisible ;

	// Thread management
	private final Handler handler = new Handler();

	/**
	 * Track to start once both playlist and audio service exist; read from the launch intent's
	 * AutoPlayTrack extra on first creation only, and reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	// Toggles the current time view on and off.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override public final void run() {
			if (currentTimeView != null) {
				// The stored state is applied first and then flipped, so successive runs alternate
				// VISIBLE and INVISIBLE.
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service's playback position onto the seek bar and time label, then reposts itself
	 * one second later only while the service is playing, so a pause or stop ends the loop until
	 * something posts it again.
	 */
	private Runnable updateSeekBarTask = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// -1 is treated as no position: the bar still receives -1 but the label resets
					// to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateSeekBarTask, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Formats share text as title (album, artist, date) uri, putting only the present parts inside
	 * the parentheses; the year is parsed by DateParser and shown as an abbreviated date. Example:
	 * title "Ep 1", artist "Ann", no album or year, uri "u" gives "Ep 1 (Ann) u" as the argument
	 * of listening_to. Without a title only the uri is used, and a null item gives listening_to
	 * with an empty argument.
	 */
	private String buildListeningText(final AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean haveAlbum = (album != null && album.length() > 0);
				final boolean haveArtist = (artist != null && artist.length() > 0);
				final boolean haveYear = (year != null && year.length() > 0);
				nowPlaying = title;
				if (haveAlbum || haveArtist || haveYear) {
					nowPlaying = nowPlaying + " (";
					if (haveAlbum) {
						nowPlaying = nowPlaying + album;
						if (haveArtist) {
							nowPlaying = nowPlaying + ", " + artist;
						}
						if (haveYear) {
							final Date date = DateParser.parse(year);
							nowPlaying = nowPlaying + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						nowPlaying = nowPlaying + artist;
						if (haveYear) {
							final Date date = DateParser.parse(year);
							nowPlaying = nowPlaying + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						final Date date = DateParser.parse(year);
						nowPlaying = nowPlaying + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlaying = nowPlaying + ")";
				}
				// nowPlaying starts as the non-empty title here, so the separating space is always
				// added before the uri.
				if (nowPlaying.length() > 0) {
					nowPlaying = nowPlaying + " ";
				}
				nowPlaying = nowPlaying + audioItem.uri;
			} else {
				// With no title, the uri alone is used when non-empty; otherwise the argument
				// stays empty.
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Applies a ringtone kind to a list item once WRITE_EXTERNAL_STORAGE is granted. The flag and
	 * position are stored first so onRequestPermissionsResult can finish after the system dialog;
	 * when a rationale is due, an explanation dialog comes before the request, and anything but OK
	 * clears the pending pair. With the permission already held, flags 1, 2 and 3 map to
	 * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and the pair is cleared at once.
	 */
	private void setRingtoneWithPermission(final int ringtoneFlag, final int itemId) {
		pendingRequestCode = ringtoneFlag;
		pendingItemId = itemId;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show an explanation to the user *asynchronously* - don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override public void onClick(final DialogInterface di, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Requests with the stored pendingRequestCode, so the
										// result callback sees the same code that selects the
										// ringtone kind.
										ActivityCompat.requestPermissions(Podcast_1586779862_9e0b23ab34.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override public void onCancel(final DialogInterface di) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// The flag doubles as request code, which is how onRequestPermissionsResult knows
				// which ringtone kind to apply.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneFlag);
			}
		} else {
			switch (ringtoneFlag) {
				case REQUEST_WRITE_SETTINGS_RINGTONE:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_SETTINGS_NOTIFICATION:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_SETTINGS_ALARM:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this page's JSON playlist file with a maximum age
	 * in milliseconds; the answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
	 * PlaylistManagerReceiver, and NOT_LOADED leads to an expansion.
	 */
	private void requestPlaylistLoad(final long maxAgeMillis) {
		final Intent mgrIntent = new Intent("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.action.LOAD",
				null, this, Podcast_1586779862_9e0b23ab34_PlaylistManager.class);
		mgrIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779862_9e0b23ab34_playlist.json");
		mgrIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(mgrIntent);
	}

	/**
	 * Shows live stream details for an item. The pending fetch is cleared at once, but the dialog
	 * work is posted to the handler so calls from the download listener reach the UI on the main
	 * thread. The runnable removes the progress dialog, places the stream's song title under the
	 * item title with two line separators between them, builds a status, listeners, peak, maximum
	 * and bitrate summary when real StreamInfo exists, and opens DIALOG_TRACK_INFO with artist,
	 * album and year blank.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_TRACK_DOWNLOAD);
					String info = "";
					if (streamInfo != null &&
							streamInfo != StreamInfo.empty()) {
						String nr = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nr + nr + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline and any other value as online.
						info = getString((streamInfo.status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ nr + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
								+ nr + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
								+ nr + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
								+ nr + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the shown playlist and persists its enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences. The status text goes into one reused
	 * Toast, so rapid taps replace the message instead of queueing several; a null or empty
	 * status, as the options menu passes, stores the mode silently.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously on the calling thread before returning.
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			if (status != null && status.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(status);
					toast.show();
				}
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; back or an
	 * outside tap reaches the cancel listener instead.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}

	private Toast toast = null;

	/**
	 * True only for a non-null uri that differs from lastBadHtml. Example: after a failed fetch
	 * for uri A, isNewHtml(A) is false while isNewHtml(B) is true, so only A skips the network.
	 */
	private boolean isNewHtml(final String uri) {
		boolean ret = false;
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Stores the text for state saving and shows it in the track title view, which is looked up
	 * again whenever the cached reference was dropped.
	 */
	private void setStatusText(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Used when Settings.System.canWrite is false: stores the pending ringtone kind and position,
	 * explains why, and on OK opens the system write-settings screen for this app's package with
	 * request code 50, after which onActivityResult retries setRingtoneWithPermission. Cancel or
	 * back clears the pending pair.
	 */
	private void requestWriteSettings(final int ringtoneFlag, final int itemId) {
		pendingRequestCode = ringtoneFlag;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.callara"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded playlist to the audio service while keeping its place. When the
	 * service's playlist differs from the shown one but matches the loaded one by isSamePlaylist,
	 * the current index is carried over; when it matches neither, the method returns without
	 * touching the service. The service's playback state is then copied onto the loaded list
	 * before the service receives it.
	 */
	private void syncPlaylistTo(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist curr = audioService.getPlaylist();
			if (curr != null) {
				if (!curr.isEqualTo((Object) playlist)) {
					if (!curr.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int currTrack = curr.getCurrentIndex();
					// The service's own index is kept only if it still points at the playing item;
					// otherwise the item is searched by identity, then by uri. Example: service
					// index 3 but the playing item now sits at 5 in the loaded list, so areSame
					// fails and indexOf yields 5.
					if (currTrack == -1 || !AudioItem.areSame(curr.getItem(currTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currTrack = loadedPlaylist.indexOf(item);
							if (currTrack == -1) {
								currTrack = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							currTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded list's own index alone.
					if (loadedPlaylist.isValidIndex(currTrack)) {
						loadedPlaylist.setCurrentIndex(currTrack);
					}
				}
				// Copied so populateContextMenu, which reads playlist.playbackState, sees the
				// service's state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Starts playback of a list position. The shown playlist's current index is set and the row's
	 * item fetched from the adapter; only with both an item and a bound service does the service
	 * get the playlist and a PLAY intent for that index. The title view is forgotten so the next
	 * status update looks it up again, and a bind is requested when the service is not yet bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(position);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.callara.extra.TRACK_INDEX", position);
			if (cacheService != null) {
				int cachePos = cacheService.getPosition(track.uri);
				// A negative cache position means none is stored, so no SEEK_TO extra is sent.
				if (cachePos >= 0) {
					intent.putExtra("com.callara.extra.SEEK_TO", cachePos);
				}
			}
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for TYPE_RINGTONE, the telephony check; each failure
	 * shows its own long Toast. Otherwise the item, playlist folder and ringtone type go to
	 * SetRingtoneService, whose result is broadcast back to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int itemId, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isNotPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent srIntent = new Intent(this, SetRingtoneService.class);
						srIntent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
						srIntent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						srIntent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(srIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error Toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Lowercases the fixed page type, giving "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild this page's playlist from the four resource arrays and
	 * save it to the JSON file afterwards. An empty Playlist carrying the id, source, shuffle and
	 * repeat modes and the item class is set as the manager's current playlist before the EXPAND
	 * intent is sent. Refresh progress starts here and stops when PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent mgrIntent = new Intent("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586779862_9e0b23ab34_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast_1586779862_9e0b23ab34/podcast_playlist_2";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.callara.Podcast_1586779862_9e0b23ab34_Episode";
		final Playlist pl = builder.build();
		Podcast_1586779862_9e0b23ab34_PlaylistManager.setCurrentPlaylist(pl);

		mgrIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586779862_9e0b23ab34_track_files);
		mgrIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586779862_9e0b23ab34_track_titles);
		mgrIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586779862_9e0b23ab34_track_descriptions);
		mgrIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586779862_9e0b23ab34_track_types);
		mgrIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779862_9e0b23ab34_playlist.json");
		mgrIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(mgrIntent);
		showRefreshProgress();
	}

	/**
	 * Puts the current playlist into the list, creating the adapter on first use and otherwise
	 * swapping in the playlist and any cache service, then scrolls back to the saved row. With a
	 * playlist and a bound service it handles pending auto-play: autoPlayTrack first, else track 0
	 * for autoPlayPending, but only when the service is stopped or paused on a different playlist,
	 * so a playing service is left alone. autoPlayTrack is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1586779862_9e0b23ab34));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheService(cacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Supplies the shuffle mode given to the playlists that expandPlaylist, onCreate and
	 * PlaylistManagerReceiver build or adopt, and read by the shuffle indicator.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode ret = Playlist.ShuffleMode.SEQUENTIAL;
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			} else if (audioService != null) {
				ret = audioService.getShuffleMode();
			} else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return ret;
	}

	/**
	 * Scrolls to the row stored under listIndex in this activity's own preferences by
	 * savePlaybackState, or to row 0 when none is stored.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int top = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(top);
			}
		}
	}

	/**
	 * Records the first fully visible row, or 0 when no row is fully visible, plus the playback
	 * state name and current index when a playlist exists; onPause and the refresh action call it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True when the service is bound and holds the same playlist as this page, whatever its
	 * playback state; prev, next and AudioServiceReceiver depend on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so this reports true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * True when no TelephonyManager is available or its phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNotPhoneDevice() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only, unmounted or removed storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the Refresh item's action view when the menu exists; otherwise progressWhenReady
	 * makes onCreateOptionsMenu do it once the item is found.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the view and drops any deferred request, so a menu built afterwards does not show
	 * progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The SAVE intent carries only the filename, so the shown playlist must be published as the
	 * manager's current playlist before the service starts.
	 */
	private void savePlaylist() {
		final Intent mgrIntent = new Intent("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.action.SAVE", null, this, Podcast_1586779862_9e0b23ab34_PlaylistManager.class);
		mgrIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779862_9e0b23ab34_playlist.json");
		Podcast_1586779862_9e0b23ab34_PlaylistManager.setCurrentPlaylist(playlist);
		startService(mgrIntent);
	}

	/**
	 * Opens the episode screen for a row, clearing activities above an existing instance. The
	 * playlist is published to the manager before launch and only the index travels in
	 * TRACK_INDEX; negative positions are ignored.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}
		final Intent intent = new Intent(this, Podcast_1586779862_9e0b23ab34_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1586779862_9e0b23ab34_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds a row's context menu; each entry uses the action as group id and the position as item
	 * id, which onContextItemSelected decodes. Local, live or already downloaded items get Play,
	 * Pause, Stop and Rewind as the state allows, plus Delete for downloads. Remote items not yet
	 * downloaded get download, cancel and stream entries chosen from their cache state, plus
	 * pause, stop and rewind. While the cache service is unbound only Share can be added.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				if (item == null ||
						!item.isRemote() ||
						item.isLiveStream() ||
						cacheService.isDownloaded(item.uri)) {
					// Play is offered unless this row is the service's current track in this
					// playlist and the playlist's state is Playing.
					boolean isHere = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isPlaying = isHere && playlist.isCurrentIndex(position);
					AudioService.PlaybackState ps = playlist.playbackState;
					if (!isPlaying || ps != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isPlaying) {
						if (ps == AudioService.PlaybackState.Playing ||
								ps == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (ps != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null) {
							// A current position above 0 means playback has moved past the start,
							// so Rewind is offered.
							int duration = audioService.getCurrentPosition();
							if (duration > 0) {
								menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						// For rows that are not current, Rewind depends on a saved cache position
						// instead: a stored 0 hides it, any positive value shows it.
						int rewind = cacheService.getPosition(item.uri);
						if (rewind > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (item != null &&
							cacheService.isDownloaded(item.uri)) {
						menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				} else {
					if (downloadEnabled) {
						final String uri = item.uri;
						CacheItem.CacheState status;
						boolean downloadAvailable;
						if (cacheService == null) {
							downloadAvailable = false;
						} else {
							status = cacheService.getStatus(uri);
							// Download is offered only when the cache state is none of QUEUED,
							// DOWNLOADING, DOWNLOADED or PLAYING; Download and play is further
							// withheld while STREAMING.
							downloadAvailable = (
									status != CacheItem.CacheState.QUEUED &&
											status != CacheItem.CacheState.DOWNLOADING &&
											status != CacheItem.CacheState.DOWNLOADED &&
											status != CacheItem.CacheState.PLAYING
							);
						}
						if (downloadAvailable) {
							if (cacheService.getStatus(uri) != CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					final String diUri = item.uri;
					boolean isDownloading = cacheService != null &&
							cacheService.getStatus(diUri) == CacheItem.CacheState.DOWNLOADING;
					if (isDownloading) {
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					final String uri = item.uri;
					boolean streamAvailable;
					if (cacheService == null) {
						streamAvailable = false;
					} else {
						CacheItem.CacheState status = cacheService.getStatus(uri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						streamAvailable = (
								status != CacheItem.CacheState.STREAMING &&
										status != CacheItem.CacheState.DOWNLOADING &&
										status != CacheItem.CacheState.DOWNLOADED &&
										status != CacheItem.CacheState.PLAYING
						);
					}
					if (streamAvailable) {
						menu.add(CONTEXT_MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					final boolean isHere = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					final boolean isPlaying = isHere && playlist.isCurrentIndex(position);
					if (isPlaying) {
						if (audioService.isPlaying()) {
							menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
					}
					// Unlike the branch above, pause, stop and rewind here follow the service's
					// live state rather than playlist.playbackState.
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null) {
							int duration = audioService.getCurrentPosition();
							if (duration > 0) {
								menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						int rewind = cacheService.getPosition(item.uri);
						if (rewind > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
			}
			if (shareInMenu) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false ;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false ;
	}

	@Override protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586779862_9e0b23ab34_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemId != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingItemId);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play hands the shown playlist to the service and starts its
	 * current index, or 0 without a playlist, while pause and stop just send the matching action;
	 * none of the three does anything while unbound. Prev and next go through the service only
	 * when it holds this playlist; otherwise they move the shown playlist's index locally and
	 * redraw the rows without starting playback.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.callara.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
					startService(intent);
					final String action = analyticsEventName();
					final String label = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// A null playlist or repeat mode counts as OFF, so the first tap selects
				// ONE_TRACK, then ALL_TRACKS, then back to OFF, each with a Toast.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the list position set in
	 * populateContextMenu; an id of -1 or an unknown group goes to the superclass. Ringtone kinds
	 * run only when the matching allowed flag is set, and take the write-settings path first when
	 * that grant is missing.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			boolean handled = false;
			boolean logEvent = false;
			final int group = item.getGroupId();
			switch (group) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					handled = true;
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_RINGTONE, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_SETTINGS_RINGTONE, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					handled = true;
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_SETTINGS_NOTIFICATION, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					handled = true;
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_WRITE_SETTINGS_ALARM, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_SETTINGS_ALARM, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SHARE:
					handled = true;
					if (shareInMenu) {
						Intent sendIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String msgText = buildListeningText(audioItem);
								if (msgText.length() == 0) {
									msgText = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));
								}
								// Starts ACTION_SEND directly with the text as plain-text content.
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					handled = true;
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Only records the item and opens the progress dialog; the fetch
							// itself starts in onPrepareDialog for DIALOG_TRACK_DOWNLOAD.
							gettingTrackInfoItem = selectedItem;
							showDialog(DIALOG_TRACK_DOWNLOAD);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
					handled = true;
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null &&
								selectedItem.isRemote() &&
								!selectedItem.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent apart from earlier
							// ones, since with flags 0 an equal intent under the same code would
							// return the existing one.
							final int requestCode = IdGenerator.nextId();
							final PendingIntent pi = pendingPlaybackIntent(this, playlist, position, selectedItem.title, requestCode);
							if (pi != null) {
								logEvent = true;
								// With the cache service bound the download starts directly;
								// otherwise a DOWNLOAD intent carries the uri, the autoplay flag
								// and the PendingIntent, and startService brings the cache service
								// up.
								if (cacheService != null) {
									cacheService.startDownload(selectedItem.uri, false, true, pi);
								} else {
									final Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.callara.extra.AUTOPLAY", true);
									intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					handled = true;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null &&
								selectedItem.isRemote() &&
								!selectedItem.type.isLiveStream()) {
							if (cacheService == null) {
								final Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.callara.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.download(selectedItem.uri, false);
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					handled = true;
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				// Play and Stream share one path through playTrack, which passes any saved cache
				// position as SEEK_TO.
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_STREAM:
					handled = true;
					logEvent = true;
					playTrack(position);
					break;
				case CONTEXT_MENU_GROUP_PAUSE:
					handled = true;
					// Pause and Stop act only when the row is the service's current track in this
					// playlist, so an entry chosen for any other row does nothing.
					boolean isHere = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isPlaying = false;
					if (isHere) {
						isPlaying = playlist.isCurrentIndex(position);
					}
					if (isPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					handled = true;
					isHere = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					isPlaying = false;
					if (isHere) {
						isPlaying = playlist.isCurrentIndex(position);
					}
					if (isPlaying) {
						audioService.playerType = 2;
						audioService.setActive(true);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_MENU_GROUP_REWIND:
					handled = true;
					if (audioService != null && playlist != null) {
						boolean rewound = false;
						// Rewinding the current track seeks the player to 0 and zeroes its saved
						// cache position; any other row only has its saved position zeroed, which
						// needs the cache service. The rows are then redrawn so the rewind state
						// shows.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setLevel(playlist.getUri(position), 0);
							}
							rewound = true;
						} else if (cacheService != null) {
							cacheService.setLevel(playlist.getUri(position), 0);
							rewound = true;
						}
						if (rewound) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DELETE:
					handled = true;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (cacheService == null) {
								final Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							} else {
								cacheService.deleteDownload(selectedItem.uri);
							}
						}
					}
					break;
			}
			// Every handled group returns true; unhandled ones go to the superclass.
			if (handled) {
				if (logEvent) {
					final String action = analyticsEventName();
					final String label = getActivityTitleForAnalytics();
				}
			} else {
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores track-info and refresh state from a saved bundle, and reads
	 * AutoPlayTrack from the launch intent only on first creation. Unless the playlist manager is
	 * already loading, it either requests a load of the saved JSON for expandable resources or
	 * builds the playlist from the four resource arrays right away and shows it. While a load
	 * runs, it only works out whether Refresh is needed and shows progress if an expansion is in
	 * flight.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586779862_9e0b23ab34_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needSavedInstance = false;
		if (themeColor == -1) {
			themeColor = ResourceLookup.getId(this);
		}
		if (savedInstanceState != null) {
			// An open info dialog or a fetch interrupted by recreation both count; for expandable
			// playlists this later requests a load with maximum age 0.
			needSavedInstance = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needSavedInstance;
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				needSavedInstance = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Podcast_1586779862_9e0b23ab34_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586779862_9e0b23ab34_track_types,
					R.array.Podcast_1586779862_9e0b23ab34_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; restoring track info lowers the limit to 0.
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || needSavedInstance) {
					maxAgeMillis = 0L;
				}
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// Expand the playlist on this thread.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast_1586779862_9e0b23ab34/podcast_playlist_2";
				final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast_1586779862_9e0b23ab34_track_files,
						R.array.Podcast_1586779862_9e0b23ab34_track_titles,
						R.array.Podcast_1586779862_9e0b23ab34_track_descriptions,
						R.array.Podcast_1586779862_9e0b23ab34_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.callara.Podcast_1586779862_9e0b23ab34_Episode";
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Chained assignment: both fields get the expandability result, so on first
				// creation the Refresh item appears exactly when the list is expandable.
				needRefreshAction =
						playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586779862_9e0b23ab34_track_types,
								R.array.Podcast_1586779862_9e0b23ab34_track_files);
			}
			if (Podcast_1586779862_9e0b23ab34_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, container);

		// Reads the rotation of the default display.
		final WindowManager wmgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wmgr.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	/**
	 * DIALOG_TRACK_INFO inflates the info layout once and keeps it in trackInfoView for
	 * onPrepareDialog to fill, and OK or cancel clear showingTrackInfo so a recreated activity
	 * does not restore it. DIALOG_TRACK_DOWNLOAD is an indeterminate progress dialog whose cancel
	 * aborts the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							   @Override public void onClick(final DialogInterface di, final int button) {
								   showingTrackInfo = false;
							   }
						   }
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							   @Override public void onCancel(final DialogInterface di) {
								   showingTrackInfo = false;
							   }
						   }
						);
				dialog = builder.create();
				break;
			case DIALOG_TRACK_DOWNLOAD:
				ProgressDialog pd;
				dialog = pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog and the resets run only when a task exists; the cancel
						// itself already dismisses the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_DOWNLOAD);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, keeps Share as an always-visible action when shareMenuEnabled,
	 * and keeps Refresh only when needRefreshAction. Holding the Refresh item lets deferred
	 * progress be shown now; removing it nulls refreshMenuItem so later progress requests defer
	 * again.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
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
		final LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, container);
	}

	/**
	 * Cancelling the fetch and nulling gettingTrackInfoItem makes a late TrackInfoListener result
	 * find no pending item and be dropped.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Go-to-current-track opens the episode screen only when the service holds this playlist and
	 * it has a current index, otherwise a Toast explains. Repeat items count as handled only with
	 * a playlist. Share uses the service's now-playing text plus the current item's uri, else the
	 * shown playlist's current item, else a generic line with the app name. Refresh saves the list
	 * position and asks the manager to expand again.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.preferences:
				handled = true;
				final Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.goto_current_track: {
				handled = true;
				boolean showing = false;
				if (playlist != null && audioService != null) {
					showing = playlist.isSamePlaylist(audioService.getPlaylist());
				}
				final int index = playlist != null ? playlist.getCurrentIndex() : -1;
				if (showing && index != -1) {
					final Intent trackIntent = new Intent(this, Podcast_1586779862_9e0b23ab34_Episode.class);
					trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					trackIntent.putExtra("TRACK_INDEX", index);
					Podcast_1586779862_9e0b23ab34_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(trackIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.shuffle_mode_on:
				final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.shuffle_mode_off:
				final Playlist.ShuffleMode inorder = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.share:
				handled = true;
				String msgText = "";
				if (audioService != null && audioService.hasActiveTrack()) {
					// The no_track text is not shared as a title, but the current item's uri is
					// still appended.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						msgText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (msgText.length() > 0) {
							msgText = msgText + " ";
						}
						msgText = msgText + audioItem.uri;
					}
				} else if (playlist != null) {
					int savedPos = playlist.getCurrentIndex();
					if (savedPos != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						msgText = buildListeningText(audioItem);
					}
				}
				if (msgText.length() == 0) {
					msgText = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));
				}
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msgText);
				startActivity(sendIntent);
				break;
			case R.id.refresh:
				handled = true;
				savePlaybackState();
				expandPlaylist();
				final String action = analyticsEventName();
				final String label = getActivityTitleForAnalytics();
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For DIALOG_TRACK_INFO it copies the stored strings
	 * into the view. For DIALOG_TRACK_DOWNLOAD it starts the fetch for gettingTrackInfoItem:
	 * stream metadata through Downloader for live streams, tag info through AssetInfoTask for
	 * bundled assets, and through StreamInfoTask for any other uri.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Skipped when the dialog is not meant to be showing or its view was never
				// inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				final TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleLabel != null) {
					String title = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleLabel.setText(title);
				}
				View label = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each of the five sections follows one rule: a non-empty value shows heading,
				// divider line and text, while an empty or null one hides all three with GONE so
				// no gap remains.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoArtist);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				value = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoAlbum);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				value = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoYear);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoShoutcast);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				value = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (value != null) {
						value.setText(trackInfoDescription);
						value.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the current layout work, restoring
							// the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (value != null) {
						value.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_TRACK_DOWNLOAD:
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose last fetch failed skips the network and shows only the
						// title and description.
						if (isNewHtml(item.uri)) {
							gettingTrackInfoItem = item;
							Downloader.DownloadListener callback = new Downloader.DownloadListener() {
								@Override public void onStreamInfo(final StreamInfo streamInfo) {
									// A failed fetch arrives as StreamInfo.empty(), which counts as
									// a failure and makes lastBadHtml remember this uri.
									boolean error = false;
									// Identity comparison: only the StreamInfo.empty() instance
									// counts as a failure.
									if (streamInfo == StreamInfo.empty()) {
										error = true;
									}
									// The info dialog opens even on failure; the error path then
									// also clears the fetch, removes the progress dialog, shows a
									// Toast and records lastBadHtml, all on the handler's thread.
									showTrackInfo(item, streamInfo);
									if (error) {
										gettingTrackInfoItem = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override public void run() {
													removeDialog(DIALOG_TRACK_DOWNLOAD);
													Toast.makeText(Podcast_1586779862_9e0b23ab34.this, R.string.stream_track_info_metadata_unavailable, Toast.LENGTH_LONG).show();
													lastBadHtml = item.uri;
												}
											});
										}
									}
								}

								@Override public void onError(final String url, final int errorCode) {
								}
							};
							final Downloader streamTask = new Downloader(callback);
							trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						gettingTrackInfoItem = item;
						TrackInfoListener callback = new TrackInfoListener() {
							@Override public void onTrackInfo(final TrackInfo info) {
								boolean isCurrent = false;
									// A null gettingTrackInfoItem means the fetch was cancelled or
									// superseded, so the result is dropped without showing
									// anything.
									if (gettingTrackInfoItem != null) {
										isCurrent = true;
									}
									gettingTrackInfoItem = null;
									trackInfoTask = null;

									if (isCurrent) {
										if (handler != null) {
											final boolean finalCurrent = isCurrent;
											handler.post(new Runnable() {
												@Override public void run() {
													if (finalCurrent) {
														removeDialog(DIALOG_TRACK_DOWNLOAD);
													}
													if (info != null) {
														trackInfoTitle = info.title;
														trackInfoAlbum = info.album;
														trackInfoArtist = info.artist;
														trackInfoYear = info.year;
														trackInfoShoutcast = "";
														trackInfoDescription = item.description;
														trackInfoScrollY = 0;
														showingTrackInfo = true;
														showDialog(DIALOG_TRACK_INFO);
													} else {
														Toast.makeText(Podcast_1586779862_9e0b23ab34.this, R.string.asset_track_info_metadata_unavailable, Toast.LENGTH_LONG).show();
													}
												}
											});
										}
									}
							}
						};
						if (item.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								final String uri = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								// Assets are opened relative to the playlist folder when one is
								// set; folder "audio" and uri "a.mp3" open "audio/a.mp3", while an
								// empty folder opens "a.mp3".
								final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								final AssetFileDescriptor descriptor = getAssets().openFd(path);
								assetTask.execute(descriptor);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											removeDialog(DIALOG_TRACK_DOWNLOAD);
											Toast.makeText(Podcast_1586779862_9e0b23ab34.this, R.string.asset_track_info_metadata_unavailable, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							final StreamInfoTask urlTask = new StreamInfoTask(callback);
							trackInfoTask = urlTask;
							urlTask.execute(item.uri);
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed on the next turn of
					// the main loop.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_DOWNLOAD);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Shows Go-to-current-track under the same condition onOptionsItemSelected checks; the
	 * supportInvalidateOptionsMenu calls after binding or loading make this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean active = false;
			if (playlist != null && audioService != null) {
				active = playlist.isSamePlaylist(audioService.getPlaylist());
			}
			final int index = playlist != null ? playlist.getCurrentIndex() : -1;
			boolean visible = (active && index != -1);
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone kind stored when asking, and an empty grant array counts as
	 * refusal. The pending pair is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_SETTINGS_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_SETTINGS_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * For expandable playlists, returning to the activity reloads or rebuilds according to the
	 * manager's stored status: EXPANDED starts a new expansion, SAVED requests a load, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast_1586779862_9e0b23ab34_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 24 * 60 * 60 * 1000 = 86400000 ms, the same one-day limit onCreate uses.
				final long maxAgeMillis = 24L * 60L * 60L * 1000L;
				requestPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * onPause sets this back to false.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back, under the same keys. The scroll offset is taken from
	 * the dialog's scroll view only while the info dialog is showing; otherwise no offset is
	 * stored and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a pending fetch is parcelled; onCreate treats its presence as a reason to reload
		// and fetch again.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * serviceBindRequested blocks a second bind while one is pending and serviceBound records the
	 * live connection; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Binds AudioService with a START intent and starts plus binds AudioCacheService, unless a
	 * bind is already pending or done; if the cache is still bound it just reselects its cache
	 * files. It then registers the cache, audio, ringtone and playlist manager receivers, each
	 * only while its field is null, so repeated onStart calls never register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound &&
				!serviceBindRequested) {
			serviceBindRequested = true;
			final Intent startIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates AudioService for the bind even though it was not started
			// here.
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			final Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so unbinding in onStop does not by
			// itself end it.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			// Same file selection as on connect: audio_cache.dat as the current file with this
			// page's cache file preloaded.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast_1586779862_9e0b23ab34_cache.dat");
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.callara.AudioCache.broadcast.DELETED");
			filter.addAction("com.callara.AudioCache.broadcast.LOADED");
			filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is running, cancels the sync
	 * task, unbinds the audio service, detaches the cache from the adapter before saving and
	 * unbinding it, unregisters all four receivers, forgets cached views and hides refresh
	 * progress. cacheService is null afterwards, while audioService keeps its reference until
	 * onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable &&
				!Podcast_1586779862_9e0b23ab34_PlaylistManager.isSaving(this)
				) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			// The adapter is detached from the cache before the service reference is dropped.
			adapter.setCacheService((CacheSnapshot)null);
		}
		AudioCacheService.saveCache(this, cacheService);
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStartRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A value of -1 is ignored, leaving the earlier toolbar colour.
	 */
	@Override protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * When AudioService connects, it takes the shown playlist if it holds none or an empty one; if
	 * it already holds the same playlist, that instance replaces the shown one so list and service
	 * share one object. A CacheSyncTask then reconciles cache entries and any pending auto-play
	 * starts. Without a shown playlist only the options menu is refreshed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist curr = audioService.getPlaylist();
				if (curr == null || curr.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					if (playlist.isSamePlaylist(curr)) {
						playlist = curr;
						audioService.playerType = 2;
						audioService.setActive(true);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(curr);
						}
					}
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it makes audio_cache.dat the current cache file, preloads this page's cache file,
	 * marks the audio service active when it holds this playlist, gives the cache to the adapter
	 * and starts a CacheSyncTask. On disconnect the adapter loses the cache and adapterData is
	 * cleared.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast_1586779862_9e0b23ab34_cache.dat");
			if (audioService != null && playlist != null) {
				Playlist curr = audioService.getPlaylist();
				if (playlist.isSamePlaylist(curr)) {
					audioService.setActive(true);
				}
			}
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			adapterData = null;
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((CacheSnapshot)null);
			}
		}

	};

	/**
	 * Reacts to cache broadcasts: status changes redraw the rows, deleting one of this playlist's
	 * uris shows a Toast, a LOADED broadcast for either cache file this page uses resyncs and
	 * redraws, and an error with a message shows that message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int position = playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int position = playlist.indexOfUri(uri);
						if (position != -1) {
							Toast.makeText(Podcast_1586779862_9e0b23ab34.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				// Only the two cache files this page selects trigger a resync; other files are
				// ignored.
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast_1586779862_9e0b23ab34_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1586779862_9e0b23ab34.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the service holds this page's playlist. State changes
	 * redraw the rows, position changes move the seek bar and time label, and errors replace the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.callara.extra.STATE");
				int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A broadcast without SEEK_POSITION puts the bar at 0.
					int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.callara.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Dialog ids for showDialog: 2 is the track info, 3 the progress shown while fetching it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_DOWNLOAD = 3;

	/**
	 * Receives the playlist manager's answers. A loaded or expanded list is taken from the
	 * manager's current playlist, given repeat OFF and the activity's shuffle mode, synced into
	 * the service, shown, and handed to the service again if it was playing this list or had none;
	 * a loaded list is also saved back. NOT_LOADED starts an expansion, and a finished expansion
	 * or ERROR_EXPANDING hides refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so the comparison is against the list
				// shown until now.
				boolean wasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist srcPlaylist = Podcast_1586779862_9e0b23ab34_PlaylistManager.getCurrentPlaylist();
				if (srcPlaylist != null) {
					playlist = srcPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistTo(playlist);
					refreshList();
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist srcPlaylist = Podcast_1586779862_9e0b23ab34_PlaylistManager.getCurrentPlaylist();
				if (srcPlaylist != null) {
					playlist = srcPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistTo(playlist);
					refreshList();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.callara.Podcast_1586779862_9e0b23ab34.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusValue = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws IllegalArgumentException for a string that names no
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that makes cache entries agree with disk and with the player. It reads the
	 * activity's playlist and cache service once, then for each item with a cache entry clears a
	 * downloaded flag whose file is gone, settles entries marked DOWNLOADED, and, with the audio
	 * service bound, resumes QUEUED downloads and marks stale PLAYING or STREAMING entries
	 * STOPPED. It returns whether anything changed, and onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override protected final Object doInBackground(final Object[] objects) {
			final Playlist playlist = Podcast_1586779862_9e0b23ab34.this.playlist;
			final AudioCacheService cacheService = Podcast_1586779862_9e0b23ab34.this.cacheService;
			boolean ret = false;
			if (playlist == null ||
					cacheService == null) {
				if (playlist != null) {
					if (cacheService != null) {
					}
				}
			} else {
				// Storage availability and the download permission are read once for the whole
				// pass.
				boolean flagInCache = StorageUtils.isExternalStorageAvailable();
				boolean autoResume = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isHere = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as the current
					// item so no row matches it.
					AudioItem current = isHere ? audioService.getCurrentItem() : AudioItem.empty();
					int nCount = playlist.size();
					// The loop stops early once the task is cancelled, as onStop does.
					for (int nPos = 0; nPos < nCount && !isCancelled(); nPos++) {
						AudioItem data = playlist.getItem(nPos);
						if (data != null) {
							String uri = data.uri;
							boolean isCurrent = data.isSameAs(current);
							if (cacheService.containsEntry(uri)) {
								CacheItem item = cacheService.getItem(uri);
								// Example: an entry flagged downloaded whose file no longer
								// exists, or any flagged entry while storage is unavailable, has
								// its flag cleared and counts as a change.
								if (item.downloaded) {
									if (!flagInCache ||
											cacheService == null ||
											item.fileName == null ||
											item.fileName.length() <= 0 ||
											!(new File(cacheService.getFilePath(item.fileName))).exists()) {
										cacheService.setFlag(uri, false);
										ret = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (flagInCache &&
											cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											(new File(cacheService.getFilePath(item.fileName))).exists()) {
										cacheService.setFlag(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									ret = true;
								}
								CacheItem.CacheState state = item.state;
								// Queued downloads of remote, non-live items restart only when
								// downloads are allowed.
								if (autoResume &&
										state == CacheItem.CacheState.QUEUED) {
									if (data.isRemote() &&
											!data.type.isLiveStream()) {
										cacheService.download(data.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									if (!isHere ||
											!isCurrent) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										ret = true;
									}
								}
							}
							// The current item's cache state mirrors the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged when the
							// player is stopped.
							if (isHere &&
									isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									ret = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									ret = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; resuming queued
					// downloads and marking play states need the service.
					int nCount = playlist.size();
					for (int nPos = 0; nPos < nCount && !isCancelled(); nPos++) {
						AudioItem data = playlist.getItem(nPos);
						if (data != null) {
							String uri = data.uri;
							if (cacheService.containsEntry(uri)) {
								CacheItem item = cacheService.getItem(uri);
								if (item.downloaded) {
									if (!flagInCache ||
											cacheService == null ||
											item.fileName == null ||
											item.fileName.length() <= 0 ||
											!(new File(cacheService.getFilePath(item.fileName))).exists()) {
										cacheService.setFlag(uri, false);
										ret = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (flagInCache &&
											cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											(new File(cacheService.getFilePath(item.fileName))).exists()) {
										cacheService.setFlag(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									ret = true;
								}
							}
						}
					}
				}
			}
			return ret;
		}

		@Override protected final void onCancelled() {

		}

		@Override protected final void onPostExecute(final Object o) {
			// doInBackground returns a boolean on every path, so the cast to Boolean holds.
			boolean updated = (Boolean)o;
			if (!isCancelled()) {
				if (updated && recyclerView != null) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
