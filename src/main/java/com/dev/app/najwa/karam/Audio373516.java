/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound audio service and download state through a bound cache service. The
 * services and a playlist manager service report back through local broadcasts, and three
 * receivers turn those broadcasts into control, title and row updates. onCreate either builds a
 * fixed playlist from resource arrays or asks the manager to load or expand one, which then
 * arrives through a broadcast. onStart binds the services and registers the receivers, and onStop
 * undoes both. Shuffle and repeat modes are kept in shared preferences, and the playlist, the
 * service and the icons are updated from them. The row context menu sets a track as a system sound
 * after permission checks, shares it, downloads it, or fetches its details for an info dialog.
 */
package com.dev.app.najwa.karam;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so taps on rows arrive at onItemClick and onCreateItemContextMenu below.
 */
public class Audio373516 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// *** Registered Broadcast Receivers ***

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is ignored unless the bound service holds a playlist that isSameAs this
			// one, so playback of another playlist never changes these controls.
			String action = intent.getAction();
			AudioService.PlaybackState playbackState;
			if ( ! isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.dev.app.najwa.karam.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.dev.app.najwa.karam.extra.STATE");
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and a missing extra makes it throw as well.
				playbackState = AudioService.PlaybackState.valueOf(stateStr);
				switch (playbackState) {
					case Stopped:
						// seekBar is cleared in onStop, so it is looked up again before it is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it shows a track's text; a "no track"
						// message stays on screen after a stop.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						shouldUpdateControls();
						// updateControls reads duration, position and title from the service and
						// starts the once-a-second progress polling while the service plays.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// The blinker keeps toggling the current time until a later Stopped,
						// Playing or Preparing state calls stopBlinking.
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Preparing:
						// While a track is being prepared, the title already shows its text and
						// the pause button is shown, as if playing, while progress restarts at
						// 0:00.
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// All rows are rebound after any state change, whatever the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra gives 0. The position is on the same scale as the seek bar's
					// maximum, which updateControls takes from the service's duration.
					int position = intent.getIntExtra("com.dev.app.najwa.karam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					isDebugEnabled();
				}
			}
			else if ("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				shouldUpdateTitle();
				// This local shadows the statusText field, so the field is reached below as
				// Audio373516.this.statusText.
				String statusText = intent.getStringExtra("com.dev.app.najwa.karam.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				}
				else {
					// While the service is stopped and the title already shows something other
					// than "no track", a new non-empty text is blanked instead of shown, in line
					// with the Stopped branch above.
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							Audio373516.this.statusText != null &&
							! Audio373516.this.statusText.equals(getString(R.string.no_track))) {
						statusText = "";
					}
				}
				setTitleText(statusText);
			}
			else if ("com.dev.app.najwa.karam.broadcast.ERROR".equals(action)) {
				// Errors only replace the title; an error broadcast without a message leaves the
				// title as it is.
				String errorMsg = intent.getStringExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTitleText(errorMsg);
				}
			}
		}
	}

	/** Brings the cache states of the playlist tracks in line with the files and the player */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Set by updateTrackCacheStates before execute; the background thread reads the activity's
		 * playlist and both service references through it.
		 */
		Audio373516 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Walks the playlist and corrects each item's cache record against the files on disk
			// and the player's state, and returns whether any record changed so onPostExecute
			// knows to redraw. Each loop checks isCancelled, so a newer task started by
			// updateTrackCacheStates makes this one stop early.
			boolean anyChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isCurrentItem below is only acted on together with playingCurrentPlaylist,
					// so the current item of another playlist gets no PLAYING, STREAMING or PAUSED
					// state here.
					AudioItem currentTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.url;
							boolean isCurrentItem = item.isSameAs(currentTrack);
							if (activity.audioCacheService.isTracked(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
								// A record flagged as downloaded loses the flag when its file is
								// gone or caching is turned off. Example: caching disabled and
								// downloaded true makes validLocalFile false, so setCached(url,
								// false) runs.
								if (cacheItem.downloaded) {
									boolean validLocalFile = cachingEnabled && activity.isValidLocalFile(cacheItem.fileName);
									if (! validLocalFile) {
										activity.audioCacheService.setCached(itemUrl, false);
										anyChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download not yet flagged as cached is flagged
									// when its file exists and caching is on, and otherwise drops
									// to NONE; both outcomes change the record, so the rows need a
									// redraw.
									boolean validLocalFile = cachingEnabled && activity.isValidLocalFile(cacheItem.fileName);
									if (validLocalFile) {
										activity.audioCacheService.setCached(itemUrl, true);
									}
									else {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									anyChanged = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only when auto-download is on and
								// the item is downloadable and not live; other queued items stay
								// queued. Starting a download does not set anyChanged.
								if (allowDownloads && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.source.isLive()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrentItem)) {
									// An item still shown as playing or streaming that is not the
									// service's current track of this playlist is set to STOPPED.
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									anyChanged = true;
								}
							}
							// This runs for tracked and untracked items alike; a current track
							// that is neither playing nor paused gets no state from this block.
							if (playingCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
									anyChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									anyChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service no item can be marked as playing, so only the file
					// check runs; continue skips items that need no change, so they never set
					// anyChanged.
					int n = activity.playlist.size();
					for (int i = 0; i < n && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUrl = item.url;
						if (activity.audioCacheService.isTracked(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.downloaded) {
								boolean validLocalFile = cachingEnabled && activity.isValidLocalFile(cacheItem.fileName);
								if (! validLocalFile) {
									activity.audioCacheService.setCached(itemUrl, false);
								}
								else {
									// No update needed
									continue;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean validLocalFile = cachingEnabled && activity.isValidLocalFile(cacheItem.fileName);
								if (validLocalFile) {
									activity.audioCacheService.setCached(itemUrl, true);
								}
								else {
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
								}
							}
							else {
								continue;
							}
							anyChanged = true;
						}
					}
				}
			}
			// The raw AsyncTask signature returns Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return new Boolean(anyChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the UI thread, so the adapter can be notified here; a
			// cancelled task skips the redraw.
			Boolean anyChanged = (Boolean) result;
			if (! isCancelled()) {
				if (anyChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}


	/**
	 * Generates the text used to share a track
	 * @param item - the {@link AudioItem} to describe
	 * @return the display text
	 */
	private String buildNowPlayingText(AudioItem item) {
		// The text is built as title, then album, artist and year in brackets, then the URL for
		// shareable items, and is finally wrapped in the listening_to string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "T", album "A", artist "B", year "Y" gives "T (A, B, Y)"; without
				// the album it is "T (B, Y)"; with none of the three there are no brackets.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Stream link for online radio stations
				if (item.isShareable()) {
					// title has at least one character here, because the outer check required it,
					// so a space always separates it from the URL.
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				text = title;
			}
			else {
				// Without a title the URL alone is used; with neither, text stays "" and the
				// listening_to string is formatted with an empty argument.
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}

		// getString with an argument fills the text into the format of the listening_to resource.
		text = getString(R.string.listening_to, text);
		return text;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dev.app.najwa.karam.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both put the manager's last playlist in place with the stored
			// modes and hand it to the service; NOT_LOADED starts an expand instead; ERROR only
			// stops the refresh spinner when expanding failed. PLAYLIST_SAVED is part of the
			// filter but has no branch, so it is ignored.
			String action = intent.getAction();
			if ("com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the audio service is bound, check whether it still uses our playlist
				boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// The modes come from preferences before the swap and overwrite the loaded
				// playlist's own values, so the user's current choice wins over what the file
				// held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				// getLastPlaylist is a static handoff shared with the manager service; a null
				// result leaves the shown playlist and the service as they are.
				Playlist pl = Audio373516_PlaylistManager.getLastPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					// playlist has already been reassigned, so inside syncPlaylistWithService the
					// argument and the field are the same object.
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the LOADED branch saves here; the EXPANDED branch relies on the
					// SAVE_AFTER_EXPANDING extra sent with the expand request.
					savePlaylist();
					if (updateService) {
						// updateService was decided against the previous playlist, so a service
						// that held the old version of this list, or no list, is switched to the
						// new object even when syncPlaylistWithService returned early.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					shouldUpdateControls();
					updateControls();
					isDebugEnabled();
					// The controls were just redrawn, so blinking is restarted when the service
					// sits paused on this playlist.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
					// Cache states are reconciled again because the items may now be different
					// objects with different URLs.
					updateTrackCacheStates();
				}

			}
			else if ("com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Reload, expand and save
				startPlaylistExpand();

			}
			else if ("com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If the audio service is bound, check whether it still uses our playlist
				boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist pl = Audio373516_PlaylistManager.getLastPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateTrackCacheStates();
				}

				// Stops the spinner started by startPlaylistExpand, also when no playlist came
				// back.
				hideRefreshItem();

			}
			else if ("com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
					switch (newStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast delivered to this receiver starts a fresh reconciliation of all rows,
			// without looking at the action.
			updateTrackCacheStates();
		}
	}


	// *** Variable declarations ***

	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	/**
	 * These codes go to requestPermissions and into permissionRequestCode, so
	 * onRequestPermissionsResult can tell which sound type to set once storage access is granted.
	 */
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstRun = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 means not yet resolved. onCreate fills it with the app name's id once.
	 */
	int appNameId = -1;

	/**
	 * Contains the permanent status message to be displayed in the title view
	 */
	private String statusText;

	/**
	 * Set from the toolbar swatch and used as the background of the music controls.
	 */
	private int toolbarColor;

	// Pending set-as-sound action while a permission is requested
	private int permissionRequestCode = -1;
	/**
	 * Both are -1 when no set-as-sound action is waiting; the completion and cancel paths of the
	 * permission flow reset both.
	 */
	private int permissionTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Named references to the controls
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * seekBar and titleView are cleared in onStop; updateControls looks seekBar up again on every
	 * call and the setters look the other views up when they are null.
	 */
	private SeekBar seekBar;

	/**
	 * Becomes true from bindService's return value in onStart, before the connection arrives;
	 * cleared on disconnect and in onStop.
	 */
	private boolean cacheServiceBound;

	/** The reference to the cache service */
	private AudioCacheService audioCacheService;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheManager activeLoader;

	/** Reference to the update task dealing with changing caching status */
	private CacheUpdateTask cacheUpdateTask;

	/** Reference to the track information dialog view */
	private View trackInfoView;
	/** Data for the track information view */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; kept across restarts and applied
	 * after the description is shown.
	 */
	int trackInfoScrollY;
	/** Reference to audio item for which the info should be displayed */
	AudioItem pendingTrackItem;
	/** Task to retrieve track information */
	TrackInfoTask pendingTask;
	/**
	 * Compared by isDifferentFromLastHtml with a live item's URL and kept across restarts in the
	 * saved state; volatile makes every thread read the latest written value.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist can be expanded/refreshed in the background
	 */
	private boolean playlistExpandable;

	/** Short in-app message display */
	private Toast toast = null;
	/** Tint for active controls */
	private int primaryColor = 0xDFFFFFFF;
	/** Tint for inactive controls */
	private int secondaryColor = 0xDFFFFFFF;

	/** Binding state of the {@link AudioService} instance. */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so onStart does not bind a second time while
	 * the first connection is still pending.
	 */
	private boolean serviceStarting = false;

	/** Broadcast receiver to communicate with the audio service **/
	private AudioServiceReceiver audioServiceReceiver;

	/** Broadcast receiver for ringtone saving operations **/
	private SetRingtoneReceiver setRingtoneReceiver;

	/** Broadcast receiver for playlist operations */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Local broadcast manager instance for application-internal communication */
	private LocalBroadcastManager localBroadcastManager;

	/** The reference to the service that is used to play audio */
	private AudioService audioService;

	/** The playlist shown in the list */
	private Playlist playlist;

	/**
	 * Gets its PlaylistAdapter in refreshPlaylistAdapter; until then getAdapter returns null,
	 * which the callers check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/** Contains the action bar refresh icon so we can animate it when needed **/
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * applies it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the menu keeps its refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/** Whether the track information dialog is displayed */
	boolean showingTrackInfo = false;

	private boolean autoPlayPending;

	/** The index of the track to start playing when the audio service has been connected */
	private int autoPlayTrack = -1;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * Created during instantiation on the main thread, so runnables posted to it run on the main
	 * thread and may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation;
	/**
	 * Flipped on each blinker tick; a tick with the flag true shows the time, one with it false
	 * hides it.
	 */
	private boolean blinkVisible = false;

	/** Toggles the visibility of the current time while paused */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Ticks while the time view has not been found do not flip the flag, so blinking
			// resumes in step once the view exists.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Used to periodically update the playback progress */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service position into the seek bar and time text, and posts itself again
			// via the seek bar 1000 ms later only while the service plays, so pausing or stopping
			// ends the loop.
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 shows "0:00" as the time, while -1 is still passed to the seek
				// bar.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// update the progress again a second later
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				isDebugEnabled();
			}
		}
	};

	/** Used to communicate with the audio player service */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Runs on the main thread after bindService in onStart or playTrack. The service comes
			// from the binder, the controls are redrawn, then the playlists are reconciled and a
			// pending autoplay track is started.
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The later checks allow audioService to be null if the binder yields no service.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateControls();
			isDebugEnabled();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Connect the current playlist to the audio service
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service without tracks simply takes this playlist, with autostart off, so
				// nothing plays until the user asks.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// Just share our current playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(audioPlaylist)) {
					// Adopt the service's playlist and keep playing
					playlist = audioPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					updateTrackCacheStates();
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// updateTrackCacheStates cancels the task started before it, so the two calls in
				// the adopting branch leave one running task.
				updateTrackCacheStates();
				// autoPlayTrack comes from the launching intent and is reset after one use, so
				// reconnecting does not start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are refreshed from preferences whether or not a playlist exists.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/** Used to communicate with the audio cache service */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// Both data file names are handed over on every connect, before updateTrackCacheStates
			// reads any cache records.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio373516_cache.dat");
			updateTrackCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			activeLoader = null;
			// activeLoader is dropped and the rows are reconciled again after the cache service
			// goes away.
			updateTrackCacheStates();
		}

	};

	/*************************************************************************/
	/* ----- MANAGING THE OVERALL LIFECYCLE OF OUR ACTIVITY ---------------- */
	/*************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires the buttons and list, restores dialog and refresh state
		// from the bundle, then either asks the playlist manager for an expandable playlist, which
		// arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, or builds a fixed playlist
		// from resources at once. The services are bound later, in onStart.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio373516_activity_title);

		ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			audioControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			audioControlsStub.setInflatedId(View.NO_ID);
			View audioControls = audioControlsStub.inflate();
			if (audioControls == null) {
				audioControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
		if (prevBtn != null) {
			prevBtn.setOnClickListener(this);
		}
		ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setOnClickListener(this);
		}
		ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setOnClickListener(this);
		}
		ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name id is resolved once per instance and later used for share texts.
		if (appNameId == -1) {
			appNameId = AppResources.getAppNameId(this);
		}

		// Whether track information was shown or being fetched before the restart
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Dialog, refresh and title state come back from the keys written in
			// onSaveInstanceState.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as restoring, so the playlist load below asks
			// for a maximum age of 0.
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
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
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the intent carries no AutoPlayTrack extra, which means no track is started
			// on connect.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlayPending = false;

		// When the manager is already loading or expanding, for example after a rotation, no new
		// request is made and its broadcast delivers the playlist.
		if (! Audio373516_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio373516_track_types, R.array.Audio373516_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh start without the info dialog calls
				// startPlaylistLoad(86400000L), a maximum age of 86,400,000 ms or 24 hours; with
				// the dialog open or being fetched it passes 0.
				startPlaylistLoad(! this.showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built at once from four resource arrays, with the
				// same key and id as the expand template in startPlaylistExpand, and the adapter
				// is attached right away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio373516/playlist_841748_532887_373516";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio373516_track_files,
										R.array.Audio373516_track_titles,
										R.array.Audio373516_track_descriptions,
										R.array.Audio373516_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.playOrder = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only a fresh instance computes these here; a recreated one keeps the values
				// restored from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio373516_track_types, R.array.Audio373516_track_files);
			}
			if (Audio373516_PlaylistManager.isExpanding(this)) {
				// A running expand gets the spinner, or the request to show it once the menu
				// exists.
				showRefreshItem();
			}
		}

		// Proper stream control on loudspeaker or other output devices
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is placed into the contentAdLayout container.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors for the toolbar theme's text color.
		applyToolbarColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is removed when sharing from the menu is off; otherwise it is pinned to
		// the toolbar with its share icon.
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested earlier
		// through showRefreshItem starts now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set radio button for shuffle mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		// The radio states are set from preferences each time the menu is shown, so they follow
		// changes made with the toolbar buttons.
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlayOrder mode = getShuffleMode();
				MenuItem option = subMenu.findItem(mode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		// Set radio button for repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF, and any mode without its own case, maps to the off entry.
				int menuResId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					menuResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuResId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem option = subMenu.findItem(menuResId);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isDone = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The list position and play state are saved before expanding, so
			// refreshPlaylistAdapter can scroll back when the expanded list arrives.
			savePlaybackState();
			startPlaylistExpand();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			isDone = true;
			break;

		case R.id.share:
		{
			String shareText = "";
			// The service's now-playing text is preferred unless it is the "no track" string; a
			// shareable item's URL is appended after a space. Example: text "T" and URL U give
			// listening_to("T") followed by " U".
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				// Stream link for online radio stations
				AudioItem currentlyPlaying = audioService.getCurrentItem();
				if (currentlyPlaying != null && currentlyPlaying.isShareable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentlyPlaying.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			// If both sources give nothing, the app name is shared instead.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			isDone = true;
			break;
		}

		// The repeat entries need a playlist; the shuffle entries below leave isDone false, so
		// they also reach the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isDone = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isDone = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isDone = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
			break;
		case R.id.goto_current_track:
			// Scrolls the list to the track the service plays from this playlist; the toast says
			// when there is none.
			if (isPlayingCurrentPlaylist() && ! audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			isDone = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// Stopping goes through an intent with the service's own stop action, like the
				// stop button.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			isDone = true;
			break;
		default:
			break;
		}

		// Unhandled items, the shuffle entries included, go to the base class, and its answer is
		// returned.
		if (!isDone) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so it survives leaving the screen.
		savePlaybackState();
		this.configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The framework calls this only when the activity is recreated for a configuration change,
		// after onPause has reset the flag.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved so onCreate can restore an info fetch that was still running.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is shown and its view exists.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY  = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		// Save the refresh progress stuff
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		// The info fetch is cancelled and the references are dropped before the activity is
		// destroyed.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Back from the system write-settings screen: if writing is now allowed, the remembered
		// action resumes, which may still ask for storage permission; otherwise it is dropped.
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setTrackAsSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_SET_RINGTONE:
			// permissionTrackIndex was stored before the request, so the granted action uses the
			// track chosen in the menu.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_PERMISSION_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_PERMISSION_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Both are reset whatever the outcome, also for codes passed to the base class.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Make sure the media playing service is started, so the music keeps playing when the app closes
		if (! serviceBound && ! serviceStarting) {
			this.serviceStarting = true;
			// BIND_AUTO_CREATE creates the service if needed; serviceStarting blocks a second bind
			// until onStop unbinds.
			Intent intent = new Intent("com.dev.app.najwa.karam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound) {
			// bindService returns whether binding started, so the flag is true before
			// onServiceConnected runs.
			cacheServiceBound = bindService(new Intent("com.dev.app.najwa.karam.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create our receiver for the communication between the Activity and the Player Service
		if (audioServiceReceiver == null) {
			// The receivers get only broadcasts sent in-process through LocalBroadcastManager; the
			// null checks avoid double registration, and onStop unregisters and clears each.
			// TRACK_CHANGED is in the filter but has no branch in onReceive.
			IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.najwa.karam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		}

		// Create our receiver for the ringtone setting operations
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.najwa.karam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Create a receiver for playlist operations
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Binding is asynchronous, so this draws with whatever audioService holds now;
		// onServiceConnected redraws once the service arrives.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, since
		// an expand saves its own result.
		if (playlistExpandable && ! Audio373516_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task is cancelled before the services it reads are unbound.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// The service is unbound even while still starting, because bindService was already
		// called.
		if (serviceBound || serviceStarting)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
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

		// Both views are dropped and looked up again on the next start.
		titleView = null;
		seekBar = null;

		// The spinner stops; refreshMenuItem itself stays referenced.
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means the swatch brought no background color, so the controls keep theirs.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/*************************************************************************/
	/* ----- IMPLEMENTING INTERFACE METHODS -------------------------------- */
	/*************************************************************************/

	@Override
	public void onClick(View view) {

		if (view != null) {
			// Play hands the current playlist to the service first and then sends the play action
			// with the playlist's current index, which may be -1 when no track is current, or 0
			// without a playlist.
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// The playlist might have been changed or initialized meanwhile
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service plays this list, it moves to the previous track; otherwise only
				// the local current index moves, the rows redraw, and nothing plays.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// The MANUAL reason marks the advance as a user action.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Simply toggle shuffle on - off
				if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
				// at each step.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
		// and the item id carries the row position; onContextItemSelected decodes both.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem trackItem = this.playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony in addition to the flag.
			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position; -1 marks an item that did not come from
		// onCreateItemContextMenu.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int actionType = item.getGroupId();
		Intent intent = null;
		switch (actionType) {
		case 1:
			// Set as ringtone
			if (this.ringtoneEnabled) {
				// Writing system settings is checked first; without it the user is sent to the
				// settings screen and onActivityResult resumes the action afterwards.
				if (canWriteSettings()) {
					setTrackAsSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
				}
				else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
				}
			}
			break;
		case 2:
			// Set as notification sound
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					setTrackAsSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
				}
				else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
				}
			}
			break;
		case 3:
			// Set as alarm sound
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					setTrackAsSoundWithPermission(REQUEST_PERMISSION_SET_ALARM, index);
				}
				else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, index);
				}
			}
			break;
		case 4:
			// Share track
			if (this.shareEnabled) {
				if (this.playlist != null) {
					AudioItem currentTrackItem = this.playlist.getItem(index);
					if (currentTrackItem != null) {
						String shareText = buildNowPlayingText(currentTrackItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			// Track information
			if (this.playlist != null) {
				AudioItem audioI = this.playlist.getItem(index);
				if (audioI != null) {
					pendingTrackItem = audioI;
					// showDialog(3) shows the progress dialog, and onPrepareDialog starts the
					// fetch for pendingTrackItem.
					showDialog(3);
				}
			}
			break;
		case PlaylistAdapter.DOWNLOAD_AND_PLAY_MENU_ID:
			// Download and play afterwards
			if (this.playlist != null) {
				AudioItem audioI = this.playlist.getItem(index);
				if (audioI != null && audioI.isDownloadable() && ! audioI.source.isLive()) {
					// Each pending intent gets a fresh request code from RequestCodes.next(), so
					// the play intent and the load intent do not replace earlier ones.
					int downloadId = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = audioI.title;
					Intent downloadIntent = new Intent("com.dev.app.najwa.karam.audio.action.PLAY", null, this, AudioService.class);
					downloadIntent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", index);
					downloadIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						downloadIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_ID", playlist.id);
					}
					downloadIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_MANAGER_PREFIX", Audio373516_PlaylistManager.getPackagePrefix());
					if (title != null && ! title.isEmpty()) {
						downloadIntent.putExtra("com.dev.app.najwa.karam.extra.TITLE", title);
					}
					// The play request carries the playlist id, the manager prefix and a pending
					// intent that loads the saved playlist file.
					Intent loadIntent = Audio373516_PlaylistManager.createLoadIntent(this, "Audio373516_playlist.json");
					downloadIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent.getService(this, downloadId, downloadIntent, 0);
					if (pendingPlayIntent != null) {
						// Without a bound cache service, the same request goes out as a DOWNLOAD
						// intent carrying the pending play intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioI.url, false, true, pendingPlayIntent);
						}
						else {
							// Make sure the service is running
							Intent serviceIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioI.url);
							serviceIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(serviceIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case PlaylistAdapter.DOWNLOAD_ONLY_MENU_ID:
			// Download only
			if (this.playlist != null) {
				AudioItem audioI = this.playlist.getItem(index);
				if (audioI != null && audioI.isDownloadable() && ! audioI.source.isLive()) {
					// Download only uses the same checks as download-and-play, but with no play
					// request.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioI.url);
					}
					else {
						// Make sure the service is running
						Intent serviceIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioI.url);
						serviceIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;
		case PlaylistAdapter.CANCEL_DOWNLOAD_MENU_ID:
			// Cancelling needs a bound cache service; without one the choice does nothing.
			if (this.playlist != null && this.audioCacheService != null) {
				AudioItem audioI = this.playlist.getItem(index);
				if (audioI != null) {
					audioCacheService.cancelDownload(audioI.url);
				}
			}
			break;
		case PlaylistAdapter.PLAY_TRACK_MENU_ID:
		case PlaylistAdapter.RESUME_TRACK_MENU_ID:
			// Play and resume both go through playTrack.
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case PlaylistAdapter.PAUSE_TRACK_MENU_ID:
			// Pause and stop act only when the row is the service's current track of this
			// playlist.
			if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				this.audioService.startPosition = 0;
				this.audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case PlaylistAdapter.STOP_TRACK_MENU_ID:
			if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				this.audioService.startPosition = 0;
				this.audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case PlaylistAdapter.RESTART_TRACK_MENU_ID:
		{
			// Restart seeks the current track to 0 and resets its stored progress; for another
			// track it only resets the stored progress, and only with a bound cache service.
			boolean doRefresh = false;
			if (this.audioService != null && this.playlist != null) {
				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoStart(false);
					this.audioService.seekTo(0);
					if (audioCacheService != null) {
						this.audioCacheService.setProgress(playlist.getUrl(index), 0);
					}
					doRefresh = true;
				}
				else if (this.audioCacheService != null) {
					this.audioCacheService.setProgress(playlist.getUrl(index), 0);
					doRefresh = true;
				}
				if (doRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case PlaylistAdapter.REMOVE_DOWNLOADED_MENU_ID:
			// Delete the downloaded file
			if (this.playlist != null) {
				AudioItem audioI = this.playlist.getItem(index);
				if (audioI != null) {
					if (audioCacheService != null) {
						// The file is deleted through the bound cache service, or through a DELETE
						// intent when it is not bound.
						audioCacheService.delete(audioI.url);
					}
					else {
						intent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioI.url);
						startService(intent);
					}
				}
			}
			break;
		default:
			// Any other group goes to the base class.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio373516_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/*************************************************************************/
	/* ----- AUDIO-RELATED METHODS ----------------------------------------- */
	/*************************************************************************/

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType) {
		// Any type other than the three RingtoneManager types throws IllegalArgumentException, so
		// callers must pass one of them.
		int resid = R.string.ringtone;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resid = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resid = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resid);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared parentChecker whether the parent screen can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets the specified track as ringtone, notification sound or alarm
	 * @param index - Index of the track in the playlist
	 * @param option - parameter determining which type of sound it is<ol>
	 * <li>RingtoneManager.TYPE_RINGTONE</li>
	 * <li>RingtoneManager.TYPE_NOTIFICATION</li>
	 * <li>RingtoneManager.TYPE_ALARM</li>
	 * </ol>
	 */
	private void setTrackAsSound(int index, int option)
	{
		// Make sure there is external storage
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Each check below shows a toast and returns, so the service starts only after all of
			// them pass.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(option)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure we can find the selected item
		AudioItem track = this.playlist.isValidIndex(index) ?
				this.playlist.getItem(index) : null;
		// isValidIndex is checked before getItem, so an index out of range reaches this toast.
		if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// A live stream cannot be used as a sound
		if (track.source.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(option)), Toast.LENGTH_LONG).show();
			return;
		}

		// No ringtone without telephony
		if (! hasTelephony() && option == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The actual work is done within the service
		Intent ringToneIntent = new Intent(this, SetRingtoneService.class);
		// The service gets the item, the playlist folder and the sound type, and reports its
		// result through the broadcasts that SetRingtoneReceiver listens for.
		ringToneIntent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_ITEM", track);
		ringToneIntent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringToneIntent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_TYPE", option);
		startService(ringToneIntent);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		alert.show();
	}

	private void setTrackAsSoundWithPermission(final int requestCode, final int index) {
		// The action is stored before the request, which completes later in
		// onRequestPermissionsResult.
		permissionRequestCode = requestCode;
		permissionTrackIndex  = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// After an earlier denial a rationale dialog comes first; only the positive button
				// sends the permission request with the stored code.
				showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio373516.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// The action is cancelled
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}

							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

			}

		}
		else {
			// Permission has already been granted
			switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_SET_ALARM:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The action ran at once, so nothing stays pending.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Checks whether the app is allowed to write the system settings, if necessary
	 * @return true if the app is allowed to write system properties
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		// No special permission handling before API level 23
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Settings.System.canWrite exists from API 23; earlier versions count as allowed.
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Asks the user to grant WRITE_SETTINGS in the system settings
	 * @param requestCode - the code to remember the action to be performed when allowed
	 * @param trackIndex - The track index to be used in permitted actions
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		// Reached only from API 23 on, since canWriteSettings returns true on earlier versions.
		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the write-settings page for this app; the result
					// arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
					intent.setData(Uri.parse("package:com.dev.app.najwa.karam"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// The action is cancelled
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				}

			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks if ringtones are settable here (telephone capability)
	 * @return false if the device has no phone
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present, so only an explicit
		// PHONE_TYPE_NONE blocks ringtones.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Whether the given cached file name refers to an existing local file */
	private boolean isValidLocalFile(String localFile) {
		// The cache service is needed to resolve the path; null or empty names count as invalid.
		return audioCacheService != null && localFile != null && localFile.length() > 0
				&& new File(audioCacheService.getFilePath(localFile)).exists();
	}

	// Brings the cache states in line with the files and the player in the background
	private boolean updateTrackCacheStates() {
		// An AsyncTask can run only once, so each call cancels the previous task and starts a new
		// one.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
		}
		cacheUpdateTask = new CacheUpdateTask();
		cacheUpdateTask.activity = this;
		cacheUpdateTask.execute();
		return true;
	}

	// Constant hook; always false
	private static boolean isDebugEnabled() {
		return false;
	}

	// Constant hook; always true
	private static boolean shouldUpdateControls() {
		return true;
	}

	// Constant hook; always true
	private static boolean shouldUpdateTitle() {
		return true;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so a new message replaces the text of the one on screen instead
			// of queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Tints the controls with the given color or, if -1, with the toolbar theme's color
	 */
	private void applyToolbarColors(int color) {
		// With -1 the color comes from the toolbar theme's primary text color; if the theme cannot
		// be resolved, primaryColor keeps its earlier value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFor(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		// secondaryColor starts equal to primaryColor and is derived from the toolbar theme when
		// one resolves.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFor(this, toolbarTheme), primaryColor);
		}
		// Play, pause, skip, title and time views take the primary color; the shuffle and repeat
		// indicators take the secondary one, which the icon updaters later change by mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Updates the current time location in the seek bar.
	 * @param current The current time string to set, already formatted e.g. as 3:30
	 */
	private void setCurrentTimeText(String current) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	/**
	 * Updates the total time of the track
	 * @param total The total time string to set, already formatted e.g. as 3:30
	 */
	private void setTotalTimeText(String total) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}

	/**
	 * The current index is set before the adapter is asked for the track, so a missing service
	 * leaves the new index set without playing.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		}
		if (track != null && audioService != null) {
			// Make sure the current playlist is shared
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			// Now ask the service to play
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// titleView is cleared so the next setTitleText looks it up again.
			titleView = null;
			// An unbound service is bound with the same play intent; otherwise the controls are
			// redrawn at once.
			if (! serviceBound) {
				this.serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	/**
	 * Sets the status text in the header view.
	 * @param text
	 */
	private void setTitleText(String text) {
		// statusText follows the title even when the view is missing, and other methods compare it
		// with the "no track" string.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Shows the refresh action as in progress, or remembers to do so once the
	 * menu item is available
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			// A spinner layout replaces the refresh icon while an expand runs.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Ends the progress display of the refresh action
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar, time displays, title and play/pause buttons from the audio service
	 */
	private void updateControls() {
		// The seek bar is looked up on every call, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Without the service playing this list, the controls fall back to a disabled seek
			// bar, zero times and the "no track" title.
			if (audioService == null || ! isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The seek bar's maximum is the service's duration, so positions from the
					// service and the seek bar share one scale.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it shows nothing or "no track", so an error
					// message or a blanked title stays.
					if (titleView == null || this.statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();

					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int durationMs = audioService.getDuration();
					if (durationMs != -1) {
						setTotalTimeText(TimeFormatter.format(durationMs));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// This starts the polling loop of progressUpdater.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the code also fire this but
						// have fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override public void onStopTrackingTouch(SeekBar seekBar) {	}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}


	/**
	 * Updates the visibilities of the play/pause button
	 * @param isPlaying true if an audio track is playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only show pause if the player plays our playlist
		if (isPlaying && ! isPlayingCurrentPlaylist()) {
			// The pause button is shown only while the service plays this playlist.
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Exactly one of the two buttons is visible once both are found.
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops the blinking of the current time and makes it visible
	 */
	private void stopBlinking(){
		// Stopping also leaves the time visible, whatever phase the blinking was in.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private SharedPreferences getPrefs() {
		// This preferences file holds the modes and is separate from getPreferences, which holds
		// the list position.
		return getSharedPreferences("com.dev.app.najwa.karam.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Retrieves the current shuffle mode from (persistent) preferences
	 */
	private Playlist.PlayOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlayOrder mode = null;
		if (prefs != null) {
			// Because the default is SEQUENTIAL, mode is non-null whenever preferences exist; an
			// unknown stored name makes valueOf throw.
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
			mode = Playlist.PlayOrder.valueOf(modeStr);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = playlist.playOrder;
			}
			else if (this.audioService != null) {
				mode = audioService.getPlayOrder();
			}
			else {
				mode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Retrieves the current repeat mode from (persistent) preferences
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			// Same pattern as the shuffle mode, with OFF as the default.
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (this.audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Saves the list position and the playback state in (persistent) preferences
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, and refreshPlaylistAdapter scrolls back to
			// it.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (no item fully visible) is stored as 0.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before returning.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only with a bound service and a playlist that isSameAs the service's playlist.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track and state
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		// Hands the playlist to the service while keeping the service's current track and play
		// state; when the service plays a different list, nothing is handed over.
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				// prepareComparison is called before isEqualTo.
				Playlist.prepareComparison();
				// The comparison uses the field, which callers set to the argument beforehand.
				if (! audioPlaylist.isEqualTo(this.playlist)) {
					if (! audioPlaylist.isSameAs(playlist)) {
						return;
					}
					int trackIndex = audioPlaylist.getCurrentIndex();
					// When the stored index does not point at the service's current item, that
					// item is looked up in the new list, first as an item and then by URL.
					// Example: the service plays X, which is now at row 5, so the current index
					// becomes 5.
					if (trackIndex == -1 || ! AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Try to find the track in the loaded version
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = playlist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOf(currentTrack.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the playlist's own current index.
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// Continue paused if paused before
				playlist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist or the lists were reconciled above.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private void startPlaylistExpand() {

		// The template goes to the manager through the static setLastPlaylist; the manager fills
		// it from the four resource arrays, saves it because of SAVE_AFTER_EXPANDING, and replies
		// with PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.dev.app.najwa.karam.Audio373516.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373516_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio373516/playlist_841748_532887_373516";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist templatePlaylist = builder.build();

		// Pass the template playlist to the playlist manager
		Audio373516_PlaylistManager.setLastPlaylist(templatePlaylist);

		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373516_track_files);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373516_track_titles);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373516_track_descriptions);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373516_track_types);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373516_playlist.json");
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Initializes, refreshes or updates the playlist adapter
	 */
	private void refreshPlaylistAdapter() {
		// A missing list view leaves everything unchanged, including the autoplay state.
		if (recyclerView == null) {
			return;
		}
		// Check if we need to set the adapter, or just update the data
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter podcastAdapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio373516);
			recyclerView.setAdapter(podcastAdapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to last remembered position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState; 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			boolean playingMatches;
			if (autoPlayTrack >= 0) {
				playingMatches = playlist.isSameAs(audioService.getPlaylist());
				// The operators group as isStopped() || (isPaused() && !playingMatches): a stopped
				// service plays the track, and so does a service paused on another list, but not
				// one paused on this list.
				if (audioService.isStopped() || audioService.isPaused() && ! playingMatches) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				playingMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! playingMatches) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the given shuffle mode in (persistent) preferences,
	 * sets it in the current playlist and audio service, and possibly
	 * displays a message.
	 * @param mode - The new {@link Playlist.PlayOrder} to be set.
	 * @param msg - message to be displayed if nonempty, or {@code null}
	 */
	private void setShuffleMode(Playlist.PlayOrder mode, String msg) {
		if (playlist != null) {
			// Switching to shuffle reshuffles the local list each time.
			playlist.playOrder = mode;
			// Enforce re-shuffling on mode switches
			if (mode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.playOrder = mode;
			// The service's list is reshuffled only when hasSameOrder says it differs from the
			// local list, or no local list exists.
			if (mode == Playlist.PlayOrder.SHUFFLE && (playlist == null || ! audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is persisted, and getShuffleMode reads it first on later calls.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Stores the given repeat mode in (persistent) preferences,
	 * sets it in the audio service, and possibly displays a message.
	 * @param mode - The new {@link Playlist.RepeatMode} to be set.
	 * @param msg - message to be displayed if nonempty, or {@code null}
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			// The service takes the mode through its setter, the local list through its field, and
			// preferences keep it for later starts.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateShuffleIcon(Playlist.PlayOrder mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int tint = this.secondaryColor;
			// Shuffle on is tinted with the primary color; off keeps the secondary tint and the
			// plain drawable.
			switch (mode) {
			case SHUFFLE:
				tint = this.primaryColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int tint = this.secondaryColor;
			// ONE_TRACK has its own drawable; ALL_TRACKS and OFF share a drawable and differ only
			// in tint.
			switch (mode) {
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = this.primaryColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = this.primaryColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			}
			repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react: an EXPANDED status starts a new expand, SAVED reloads
		// with a 24-hour maximum age, and any other status does nothing.
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio373516_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist if it is not older than maxAge
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.dev.app.najwa.karam.Audio373516.PlaylistManager.action.LOAD", null, this, Audio373516_PlaylistManager.class);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373516_playlist.json");
		// The manager gets the file name and the maximum age in milliseconds.
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Saves the current playlist using an instance of Audio373516_PlaylistManager
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.najwa.karam.Audio373516.PlaylistManager.action.SAVE", null, this, Audio373516_PlaylistManager.class);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373516_playlist.json");
		// Pass this playlist to the playlist manager
		Audio373516_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/*************************************************************************/
	/* VARIOUS METHODS -------------------------------------------------------- */
	/*************************************************************************/

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			// The info dialog keeps trackInfoView for onPrepareDialog and onSaveInstanceState;
			// both the OK button and cancelling clear showingTrackInfo.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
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
			}
			case 3: {
				// The progress dialog's cancel stops the fetch and removes the dialog, so the next
				// showDialog(3) builds it anew.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section's heading, divider and text are shown only when its string is
			// non-empty; an empty title falls back to the no-title text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				String trackInfo;
				if (textView != null) {
					trackInfo = this.trackInfoTitle;
					if (trackInfo == null || trackInfo.length() == 0) {
						trackInfo = getString(R.string.track_has_no_title);
					}
					textView.setText(trackInfo);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll offset is applied in a posted runnable, after the text
							// has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3: {
			// The fetch depends on the item: live streams fetch metadata unless the URL equals the
			// last bad one, assets read the asset's file descriptor, and other tracks read the
			// stream. A missing item posts the failure display.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					if (isDifferentFromLastHtml(audioItem.url)) {
						// Fetch the stream information of the live stream
						this.pendingTrackItem = audioItem;
						MetadataFetchTask.LoadCallback listener = new Audio373516_ShoutcastInfoCallback(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.pendingTask = task;
						task.execute(new String[]{audioItem.url});
					}
					else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else {
					this.pendingTrackItem = audioItem;
					TrackInfoCallback listener = new Audio373516_TrackInfoResult(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						this.pendingTask = assetInfoTask;
						try {
							String fileName = audioItem.url;
							String folder = playlist.folder;
							if (folder != null && ! "".equals(folder)) {
								// Example: folder "audio" and URL "a.mp3" open "audio/a.mp3".
								fileName = folder + "/" + fileName;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException exception) {
							exception.printStackTrace();
							this.pendingTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio373516_ItemInfoDisplay(this, audioItem));
							}
						}

					}
					else {
						StreamInfoTask task = new StreamInfoTask(listener);
						this.pendingTask = task;
						task.execute(new String[]{audioItem.url});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (pendingTask != null) {
								pendingTask.cancel(true);
							}
							pendingTask = null;
							pendingTrackItem = null;
							new Audio373516_TrackInfoFailure(Audio373516.this).run();
						}
					});
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/** Clears the pending track information fetch */
	void resetTrackInfo() {
		// Clears the running fetch and its item.
		pendingTask = null;
		pendingTrackItem = null;
	}

	/** Starts the track information view at its top for newly filled fields */
	void fillTrackInfoFields() {
		// New fields start with the info view scrolled to its top.
		trackInfoScrollY = 0;
	}

	/** Drops an info dialog built before, so that showDialog(2) builds and fills its view anew */
	void updateTrackInfoView() {
		removeDialog(2);
	}

	/**
	 * Checks whether the given page differs from the last one that yielded no information
	 * @param html - the page to be loaded
	 * @return {@code true} if html is given and differs from the last bad one
	 */
	private boolean isDifferentFromLastHtml(String html) {
		// Callers pass the item's URL; a null URL yields false.
		return html != null && !html.equals(lastBadHtml);
	}

	// ------------ Track info display --------------
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo streamInfo) {

		// The pending state is cleared at once, while the dialog work is posted to the main
		// thread.
		this.pendingTask = null;
		this.pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The result is compared by reference with ShoutcastInfo.empty(). Example:
					// title "T" and song "S" give "T", two line breaks, then "S"; online values
					// other than 0 show the online status.
					if (streamInfo != null && streamInfo != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = getString(
								streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, streamInfo.bitrate)
								;
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// The flag is set before showDialog(2), because onPrepareDialog fills the view
					// only while it is true.
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// A delayed ad load places the content ad again in the same container.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Context menu and share options
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide which context-menu entries and toolbar share item are offered.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

}
