/*
 * Runs one audio playlist screen: it lists tracks in a RecyclerView, drives playback through a
 * bound AudioService and tracks downloads through a bound AudioCacheService. The playlist is
 * either built directly from resource arrays in onCreate or requested from
 * Audio373544_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED broadcasts install it, match
 * it against the service's playlist and refresh the list. onStart binds both services and
 * registers three local broadcast receivers; onStop saves, cancels the cache sync task, unbinds
 * and unregisters. audioService and cacheService are set only when each connection completes, so
 * code reading them checks for null. Service broadcasts update the seek bar, time labels, title
 * and play/pause buttons only while the service holds this activity's playlist, and shuffle and
 * repeat modes persist in shared preferences.
 */
package com.dev.app.najwa.karam;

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
 * Acts as the click listener for the player controls and as the row-click and context-menu
 * listener for PlaylistAdapter, so a row position from the adapter arrives in onItemClick or
 * becomes the menu item id read back in onContextItemSelected.
 */
public class Audio373544 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * refreshes it on every show, so the progress dialog starts a new lookup each time it appears.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_METADATA_PROGRESS = 3;

	/**
	 * Menu group ids: the group selects the action in onContextItemSelected and the item id
	 * carries the track position. Groups 1 to 3 share their numbers with the sound types passed to
	 * setRingtoneWithPermission, which reuses the type as the permission request code.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * Groups 11 to 19 are matched in onContextItemSelected alongside the entries added by
	 * onCreateItemContextMenu.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_PLAY_ITEM = 15;
	private static final int GROUP_PAUSE_CURRENT = 16;
	private static final int GROUP_STOP_CURRENT_TRACK = 17;
	private static final int GROUP_PLAY_FROM_START = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound change.
	 */
	private static final int ANDROID_MARSHMALLOW_WRITE_SETTINGS_INTENT = 50;
	/**
	 * 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms, the maximum playlist age passed to
	 * loadPlaylist from onCreate and onRestart.
	 */
	private static final long ONE_DAY = 86400000L;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Initialize the parent helper, to help find the parent activity
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * The activity's playlist; onServiceConnected may replace it with the service's own instance
	 * when both describe the same list, so changes to index or order are then seen by both.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager; it decides whether
	 * onStop saves the playlist and onRestart reloads or re-expands it, and it survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no specific track was requested, track 0 starts as soon as both the service and
	 * the playlist are ready; it is cleared once acted on.
	 */
	private boolean autoPlayPending;
	private boolean leavingForConfig;

	/**
	 * refreshItem is the toolbar refresh entry, null until the menu exists; refreshInProgress
	 * means the spinner still has to be shown on that entry; needRefreshAction decides whether the
	 * entry stays in the menu.
	 */
	private MenuItem refreshItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	private AudioCacheManager progressTracker;

	private ImageButton playButton;
	private ImageButton pauseButton;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation of cache states, started when the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * -1 means the application name resource has not been looked up yet; onCreate fills it once.
	 */
	int appNameId = -1;
	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; several checks compare
	 * it with the no-track string to decide whether to overwrite it.
	 */
	private String statusText;

	/**
	 * A sound change waiting for a permission: the type is 1, 2 or 3 and the track is a playlist
	 * index, with -1 meaning nothing pending. They outlive the rationale dialog and the trip to
	 * the settings screen.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused by showToast, so a new message updates the same toast.
	 */
	private Toast toast = null;
	/**
	 * ARGB white with alpha 0xDF; both are replaced by applyToolbarColors from the toolbar theme
	 * or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set when the playback connection completes; bindRequested is set as soon as
	 * bindService is called, so onStart and playTrackAt do not bind twice before the connection
	 * arrives. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Holds the bindService result from onStart and is set again when the connection completes, so
	 * onStop unbinds only a connection that was made.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * All four flags gate both the context-menu entries and their handlers; showShareAction keeps
	 * or removes the toolbar share entry.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Phase of the paused-time blink: the next tick shows the time view when true and hides it
	 * when false.
	 */
	private boolean blinkVisible = false;

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
	 * priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	// Blinks the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity, so runnables posted to it from task callbacks run on the main
	 * thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and time label once per second; it schedules itself again only while
	 * the service reports playing, so pausing or stopping ends the chain. A position of -1 means
	 * the service has none and the label shows 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (Audio373544.this.seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						Audio373544.this.seekBar.setProgress(seekPosition);
						Audio373544.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						Audio373544.this.seekBar.setProgress(seekPosition);
						Audio373544.this.setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						Audio373544.this.seekBar.postDelayed(Audio373544.this.seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one item. Example: title "Song", album "A", artist "B", empty year
	 * gives "Song (A, B)"; a shareable item then gets a space and its URL. Without a title the URL
	 * alone is used, and the result is wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Only non-empty parts go inside the brackets, joined with ", " in album, artist,
				// year order; with none of them the title is used bare.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += (", " + artist);
						}
						if (hasYear) {
							title += (", " + year);
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += (", " + year);
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				nowPlayingText = title;
				if (item.isShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			}
			else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the request, then either asks for external-storage write access or, when already
	 * granted, maps type 1, 2 or 3 to the ringtone, notification or alarm type and clears the
	 * pending pair. The request code is the type, so onRequestPermissionsResult can tell which
	 * sound to set.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		// Any result other than PERMISSION_GRANTED means the permission must be requested first.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// True when the user has refused before without blocking further prompts, so an
			// explanation is shown and the request is made only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio373544.this,
												new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
										break;
									}
									// Cancel, any other button and dismissing the dialog all drop
									// the pending request so it is not resumed later.
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									}
									default: {
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		}
		else {
			// Any other type sets nothing but still clears the pending pair below.
			switch (type) {
				case 1: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	// Load playlist
	private void loadPlaylist(long expiredTimeMillis) {
		Intent intent = new Intent("com.dev.app.najwa.karam.Audio373544.PlaylistManager.action.LOAD", null, this, Audio373544_PlaylistManager.class);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373544_playlist.json");
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredTimeMillis);
		startService(intent);
	}

	/**
	 * On connect, the service is taken from the binder's reference; get() may return null, which
	 * the later checks allow for. Controls are refreshed first, then the playlists are matched and
	 * any pending auto-play is started.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			refreshControls();
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState playerState = audioService.getPlaybackState();
				if (playerState == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// If we were waiting to switch to a new playlist
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one receives this activity's playlist,
				// positioned at the start and without auto-start.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else {
					// When both describe the same list, the activity adopts the service's instance
					// and points the adapter at it, so the current index and playback state shown
					// are the service's.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Both pending requests are cleared here once the service exists, so
				// refreshPlaylistView will not start the same track a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the service is pointed at the shared cache file, asked to load this activity's
	 * cache status file, and then a CacheSyncTask is started on its state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// Switch to our cache file
			cacheService.switchFile("audio_cache.dat");

			// Load cache status for this activity
			cacheService.requestLoad("Audio373544_cache.dat");

			// Bring the download states in line with the files and the player
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The next onStart binds again because this flag is false.
			cacheBound = false;
			progressTracker = null;
		}
	};

	/**
	 * Clears the lookup bookkeeping at once, then posts the dialog switch to the main-thread
	 * handler: the progress dialog is removed, the fields are filled and the track-info dialog is
	 * shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio373544.this.removeDialog(DIALOG_METADATA_PROGRESS);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	// Fill the track info fields from the item and the Shoutcast status
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// No stream data is assumed when info is null or is the same object as
		// ShoutcastInfo.empty().
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String eol = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			int resId;
			// Any non-zero online value selects the online status text.
			if (info.online != 0) {
				resId = R.string.metadata_status_online;
			}
			else {
				resId = R.string.metadata_status_offline;
			}
			String metadataStatus = getString(resId);

			shoutcast = metadataStatus + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol + getString(R.string.metadata_max_listeners, info.maxListeners) + eol + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The lookup currently running for the progress dialog; its cancel listener and onDestroy
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose details were requested; onSaveInstanceState keeps it so a recreated activity can
	 * show the progress dialog again.
	 */
	AudioItem pendingItem;
	/**
	 * Value recorded by the Shoutcast callback on an HTTP or non-status-page error and compared
	 * with item URLs in isNewHtml. volatile makes a write from any thread visible to the main
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Saved vertical scroll of the track-info text, restored when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track-info dialog is meant to be visible; set before showDialog and cleared
	 * by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Text prepared for the track-info dialog; onPrepareDialog hides each section whose text is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Receives the result of a Shoutcast status fetch for a live item and routes it to
	 * showTrackInfo, or on error shows the item's own fields.
	 */
	static final class ShoutcastInfoCallback implements MetadataFetchTask.LoadCallback {
		
		private final Audio373544 audio;
		
		private final AudioItem item;

		ShoutcastInfoCallback(Audio373544 parent, AudioItem item) {
			this.audio = parent;
			this.item = item;
		}

		@Override
		public final void onResult(ShoutcastInfo info) {
			this.audio.showTrackInfo(this.item, info);
		}

		@Override
		public final void onError(String badHtml, int reason) {
			// Only these two reasons record the value, so isNewHtml stops a later request that
			// matches it from fetching again and the plain item details are shown instead.
			if (reason == MetadataFetchTask.HTTP_ERROR || reason == MetadataFetchTask.NOT_A_STATUS_PAGE) {
				this.audio.lastBadHtml = badHtml;
			}
			// The track is still shown, without stream data.
			this.audio.handler.post(new ItemInfoDisplay(this.audio, this.item));
		}
	}

	/**
	 * Receives tag data from an asset or stream lookup. A missing or empty title falls back to the
	 * item title, and a null result clears artist, album and year so the dialog hides those
	 * sections.
	 */
	static final class TrackInfoResult implements TrackInfoCallback {
		
		private final Audio373544 audio;
		
		private final AudioItem item;

		TrackInfoResult(Audio373544 parent, AudioItem item) {
			this.audio = parent;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.audio.removeDialog(DIALOG_METADATA_PROGRESS);
			this.audio.trackInfoTask = null;
			this.audio.pendingItem = null;
			this.audio.trackInfoTitle = (trackInfo != null) && (trackInfo.title != null) && (trackInfo.title.length() > 0) ? trackInfo.title : this.item.title;
			if (trackInfo != null) {
				this.audio.trackInfoArtist = trackInfo.artist;
				this.audio.trackInfoAlbum = trackInfo.album;
				this.audio.trackInfoYear = trackInfo.year;
			} else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.showingTrackInfo = true;
			// showDialog prepares dialog 2 from the fields set above.
			this.audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Shows the track-info dialog with only the item's title and description, used when stream
	 * data could not be read.
	 */
	static final class ItemInfoDisplay implements Runnable {
		
		private final Audio373544 audio;
		
		private final AudioItem item;

		ItemInfoDisplay(Audio373544 parent, AudioItem item) {
			this.audio = parent;
			this.item = item;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(DIALOG_METADATA_PROGRESS);
			this.audio.trackInfoTask = null;
			this.audio.pendingItem = null;
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the progress dialog and reports that track details could not be read, used when the
	 * asset cannot be opened.
	 */
	static final class TrackInfoFailure implements Runnable {
		
		private final Audio373544 audio;

		TrackInfoFailure(Audio373544 parent) {
			this.audio = parent;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(DIALOG_METADATA_PROGRESS);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	// Update shuffle/repeat indicators
	private void updateShuffleIndicator(Playlist.PlayOrder order) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (order) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the order to the local playlist (shuffling it for SHUFFLE), then to the service's
	 * playlist, then to the indicator and preferences. The toast is shown only for a non-empty
	 * message.
	 */
	private void setShuffleMode(Playlist.PlayOrder order, String toastMessage) {
		if (playlist != null) {
			playlist.playOrder = order;
			if (order == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Also update for the service
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = order;
			if (order == Playlist.PlayOrder.SHUFFLE) {
				// The service copy is reshuffled only when there is no local playlist or
				// hasSameOrder reports an order different from the local one.
				boolean shufflePlaylist;
				if (playlist != null) {
					shufflePlaylist = !servicePlaylist.hasSameOrder(playlist);
				}
				else {
					shufflePlaylist = true;
				}
				if (shufflePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(order);
		// Stored by constant name under PLAYLIST_MODE in the shared "AudioActivity" preferences,
		// where getShuffleMode reads it; commit writes synchronously.
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, order.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Preference keys in the shared audio preferences; the stored values are enum constant names.
	 */
	private String PLAYLIST_MODE = "PLAYLIST_MODE";
	private String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	// Set the repeat mode
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing and the service holds
	 * this playlist, play otherwise. Views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the cached file at the given path exists
	private boolean isCachedFileAvailable(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * A null URL is never new; otherwise any URL other than the last recorded error value is, so
	 * with nothing recorded every non-null URL is fetched.
	 */
	private boolean isNewHtml(String url) {
		boolean newHtml;
		if ((url != null) && !url.equals(lastBadHtml)) {
			newHtml = true;
		}
		else {
			newHtml = false;
		}
		return newHtml;
	}

	/**
	 * Records the request and, after OK, opens the system screen that grants this package
	 * permission to modify settings. onActivityResult resumes with setRingtoneWithPermission once
	 * canWriteSettings reports true.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dev.app.najwa.karam"));
								startActivityForResult(intent, ANDROID_MARSHMALLOW_WRITE_SETTINGS_INTENT);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	// Bring the service playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// Callers assign the new playlist to the field before calling, so this compares
				// the service's playlist with the new one as well.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is reused when it still points at the item being
					// played; otherwise the item is searched for in the new copy, first as an item
					// and then by URL. Example: current item moved from index 3 to 5 after
					// expansion, so 5 is set.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Make sure we're carrying over current state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist, in which case the new one is
			// installed without any index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * textColor -1 means take the primary text color of the toolbar theme overlay; if there is
	 * none, activeColor keeps its previous value. The inactive color is the theme's secondary
	 * color derived from the active one, or equal to it when no overlay exists.
	 */
	private void applyToolbarColors(int textColor) {
		// Get highlight colors from the current theme
		if (textColor == -1) {
			int overlayId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (overlayId != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFor(this, overlayId));
				activeColor = textColor;
			}
		}
		else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		int overlayId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (overlayId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFor(this, overlayId), activeColor);
		}

		ImageView playSymbol = (ImageView) findViewById(R.id.play);
		if (playSymbol != null) {
			playSymbol.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseSymbol = (ImageView) findViewById(R.id.pause);
		if (pauseSymbol != null) {
			pauseSymbol.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleSymbol = (TextView) findViewById(R.id.track_title);
		if (titleSymbol != null) {
			titleSymbol.setTextColor(activeColor);
		}

		TextView timeCurrentSymbol = (TextView) findViewById(R.id.time_current);
		if (timeCurrentSymbol != null) {
			timeCurrentSymbol.setTextColor(activeColor);
		}

		ImageView prevSymbol = (ImageView) findViewById(R.id.prev);
		if (prevSymbol != null) {
			prevSymbol.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextSymbol = (ImageView) findViewById(R.id.next);
		if (nextSymbol != null) {
			nextSymbol.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive color here; updateShuffleIndicator and
		// updateRepeatIndicator apply the active color when a mode is on.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalSymbol = (TextView) findViewById(R.id.time_total);
		if (timeTotalSymbol != null) {
			timeTotalSymbol.setTextColor(activeColor);
		}
	}

	// Set ringtone from audio item
	private void setRingtoneFromItem(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						// getRingtoneTypeName throws for unknown types; every caller in this class
						// passes a RingtoneManager type constant.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached; a missing view is ignored.
	 */
	private void setTotalTimeText(String timeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Sets the local current index, then plays only when the adapter has an item at that index and
	 * the service is known. The service receives the playlist and a play intent with the index. If
	 * either check fails, the local index has still changed.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes refreshControls take the title from the
				// service again.
				trackTitleView = null;

				// Make sure we're bound to the audioService
				if (!serviceBound) {
					// Binding with the play intent reuses the same service. bindRequested blocks
					// the bind in onStart until this connection completes.
					bindRequested = true;
					bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				}
				else {
					refreshControls();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * statusText is recorded before the view lookup so it is saved even when the view is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The row position becomes the menu item id for every entry. The header shows the item title,
	 * or a generic title when the item is null, in which case the track-info entry is omitted.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Show the options we're configured to show
				if (allowRingtone && hasTelephony()) {
					menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (allowNotification) {
					menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (allowAlarm) {
					menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (allowShare) {
					menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Analytics event name
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int toStringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				toStringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				toStringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				toStringId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(toStringId);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio373544_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Only a device reporting PHONE_TYPE_NONE is treated as having no telephony; without a
	 * TelephonyManager the answer is true.
	 */
	private boolean hasTelephony() {
		boolean result;

		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
			else {
				result = true;
			}
		}
		else {
			result = true;
		}
		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Expand playlist from service
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.najwa.karam.Audio373544.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373544_PlaylistManager.class);

		// Set current playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same key is used when onCreate builds the playlist directly.
		builder.key = "Audio373544/playlist_841748_532887_373544";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio373544_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373544_track_files);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373544_track_titles);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373544_track_descriptions);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373544_track_types);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373544_playlist.json");
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	// Refresh the playlist
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio373544
						)
				);
			}
			else {
				PlaylistAdapter adapter;
				adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// Without a service both requests stay set and onServiceConnected acts on them
			// instead.
			boolean pendingStart = false;
			if ((playlist != null) && (audioService != null)) {
				boolean isSamePlaylist;
				if (autoPlayTrack >= 0) {
					isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingStart = true;
				}
				else if (autoPlayPending) {
					isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrackAt(0);
					}
					pendingStart = true;
				}
			}

			if (pendingStart) {
				autoPlayPending = false;
			}
		}
	}

	// Audio player preferences
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.dev.app.najwa.karam.AudioActivity", MODE_PRIVATE);
	}

	// Get the repeat mode
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Get the shuffle mode
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder shuffleMode = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.PlayOrder.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlayOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playOrder;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			}
			else {
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Keys in the activity's private preferences written by savePlaybackState; LIST_INDEX is read
	 * back by refreshPlaylistView.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYLIST_STATE = "playerState";
	private static final String PLAYLIST_CURRENT_TRACK = "currentTrack";

	/**
	 * Stores the first fully visible row so the list reopens at the same place, and the playlist's
	 * state and index when there is a playlist. Nothing is stored before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, the top of the list is stored instead.
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, firstIndex);
					if (playlist != null) {
						editor.putString(PLAYLIST_STATE, playlist.playbackState.name());
						editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is known and holds a playlist that isSameAs reports equal to this
	 * one; broadcasts and control updates depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23; older releases grant the right at install time,
	 * so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result;

		// Before Android 6.0, this was always allowed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}
		return result;
	}

	/**
	 * Shows the spinner now if the menu exists; otherwise leaves refreshInProgress set so
	 * onCreateOptionsMenu shows it once the item is created.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		}
		else {
			// Show it once the menu item exists
			pending = true;
		}
		refreshInProgress = pending;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks up the seek bar every time because onStop drops it. With this playlist in the service,
	 * it syncs maximum, position, times and title, starts the per-second updater while playing and
	 * installs the seek listener; otherwise it disables and zeroes everything and shows the
	 * no-track text.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				// Update buttons
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, nothing was set yet, or
					// it still shows the no-track text, so a title or error set by broadcasts is
					// kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String minutesSeconds;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						minutesSeconds = TimeFormatter.format(seekPosition);
					}
					else {
						seekBar.setProgress(0);
						minutesSeconds = "0:00";
					}
					setCurrentTimeText(minutesSeconds);
					int duration = audioService.getDuration();
					if (duration != -1) {
						minutesSeconds = TimeFormatter.format(duration);
					}
					else {
						minutesSeconds = "0:00";
					}
					setTotalTimeText(minutesSeconds);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
								// fromTouch excludes the setProgress calls from the updater and
								// the receivers, so only user drags become seeks; when another
								// playlist is playing the label moves but no seek is sent.
								if (fromTouch && (audioService != null)) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				// The adapter is notified so rows drop any playing highlight.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Places the playlist where the manager service reads it, then asks for it to be written to
	 * the JSON file; the resulting PLAYLIST_SAVED broadcast is not acted on.
	 */
	private void savePlaylist() {
		// Request that Audio373544_PlaylistManager saves our playlist
		Intent intent = new Intent("com.dev.app.najwa.karam.Audio373544.PlaylistManager.action.SAVE", null, this, Audio373544_PlaylistManager.class);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373544_playlist.json");
		Audio373544_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
	 * the view visible, even if stopped during a hidden phase.
	 */
	private void stopTimeBlink() {
		if ((blinkTimer != null) && (timeCurrentView != null)) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this activity's playlist. STATE_CHANGED
	 * switches the controls per state and redraws the list; other actions update position, title
	 * or error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dev.app.najwa.karam.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dev.app.najwa.karam.extra.STATE");

				// Enum.valueOf throws when the extra is missing or not a PlaybackState constant
				// name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						Audio373544.this.updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						Audio373544.this.updatePlayPauseButtons(false);
						stopTimeBlink();
						// A real title is blanked on stop, while the no-track text is left in
						// place.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshControls();

						Audio373544.this.updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					case Paused: {
						Audio373544.this.updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.dev.app.najwa.karam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dev.app.najwa.karam.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; while stopped, a non-empty text is
				// replaced by an empty title unless the no-track text is currently shown.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED".equals(action)) {
				// Not currently handled
			}
			else if ("com.dev.app.najwa.karam.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED install the new playlist with the stored
	 * modes and refresh the list; NOT_LOADED falls back to expanding from resources; ERROR hides
	 * the spinner only for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean switchTracks;
				// Decided before the field is replaced: the service is switched only when it
				// exists and either has no playlist or holds the same list as before.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					switchTracks = false;
				}
				else {
					switchTracks = true;
				}
				// Modes come from preferences rather than the loaded file, so the user's latest
				// choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio373544_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					syncServicePlaylist(playlist);

					// Create adapter
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save playlist
					savePlaylist();

					// Set playlist
					if (switchTracks) {
						// switchTracks can be true only with a non-null service, so no null check
						// is needed here.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Update UI
					refreshControls();

					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playerState = audioService.getPlaybackState();
						if (playerState == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean switchTracks;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					switchTracks = false;
				}
				else {
					switchTracks = true;
				}
				// Unlike LOADED, this path does not save, since the expand request asked the
				// manager to save, and it leaves the controls to the next refresh.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio373544_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Update the playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					syncServicePlaylist(playlist);

					// Create adapter
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (switchTracks) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when no playlist was delivered, so the spinner does not stay on.
				hideRefreshProgress();
			}
			else if ("com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Currently not handled
			}
			else if ("com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.ERROR".equals(action)) {
				String savedStatus = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.STATUS");
				if (savedStatus != null) {
					// Enum.valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(savedStatus);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshProgress();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Each is non-null only between its registration in onStart and its removal in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Errors are reported by the service itself
				"com.dev.app.najwa.karam.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The grant is read back with canWriteSettings rather than from resultCode. When granted, the
	 * recorded request continues into the storage-permission step; when refused, it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ANDROID_MARSHMALLOW_WRITE_SETTINGS_INTENT) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// First callback called when this activity is created
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Init local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio373544_activity_title);

		// Inflate the player layout
		ViewStub contentView = (ViewStub) findViewById(R.id.music_controls);
		if (contentView != null) {
			contentView.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated layout keeps the id set in its own layout file.
			contentView.setInflatedId(View.NO_ID);
			View inflated = contentView.inflate();
			// A null result hides the stub so no empty space is left.
			if (inflated == null) {
				contentView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppResources.getAppNameId(this);
		}

		boolean showingInitialTrackInfo = false;
		// A pending lookup forces the track-info path on restore, and that path asks for the
		// playlist with a maximum age of 0 instead of one day.
		if (icicle != null) {
			showingInitialTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInitialTrackInfo;

			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = icicle.getString("LastBad7Html");

			pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInitialTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Load the playlist
		autoPlayPending = false;
		// If the manager is already loading or expanding, no new request is sent; the later
		// broadcast installs the playlist, and only the flags and spinner are restored here.
		if (!Audio373544_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio373544_track_types, R.array.Audio373544_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long cacheTime;
				if (!showingTrackInfo && !showingInitialTrackInfo) {
					cacheTime = ONE_DAY;
				}
				else {
					cacheTime = 0;
				}
				loadPlaylist(cacheTime);
			}
			else {
				// Create and store the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio373544/playlist_841748_532887_373544";
				builder = builder.withResources(this, R.array.Audio373544_track_files, R.array.Audio373544_track_titles, R.array.Audio373544_track_descriptions, R.array.Audio373544_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = this.getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else {
			// With saved state the flags were already restored above, so they are recomputed only
			// on a fresh start.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio373544_track_types, R.array.Audio373544_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio373544_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show an ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the initial display
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// Apply custom colors
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;
			}
			case DIALOG_METADATA_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;
									removeDialog(DIALOG_METADATA_PROGRESS);
								}
							}
						}
				);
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

	// Create the menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add share
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Add the refresh button if needed
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A running lookup is cancelled and the references dropped before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Menu actions for the toolbar. Items left unconsumed, including both shuffle entries after
	 * their change is applied, are passed to the base class, whose answer becomes the return
	 * value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle all of the possible menu actions.
		boolean consumed = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// isPlayingCurrentPlaylist guarantees a non-null service and playlist for the rest
				// of the condition.
				if (isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.refresh: {
				// Saving first keeps the list position across the reload that expansion triggers.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					consumed = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					consumed = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					consumed = false;
				}
				break;
			}
			case R.id.share: {
				String nowPlayingText = "";
				// Text comes from the service when it has a track, otherwise from the local
				// current item, and as a last resort names the app. The no-track text is not
				// shared.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isShareable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(i);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				consumed = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				consumed = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default: {
				consumed = false;
				break;
			}
		}
		if (!consumed) {
			if (!super.onOptionsItemSelected(item)) {
				consumed = false;
			}
			else {
				consumed = true;
			}
		}
		return consumed;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The list position is stored on every pause so refreshPlaylistView can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Remember playback state
		savePlaybackState();
		leavingForConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_METADATA_PROGRESS: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.source.isLive()) {
						if (isNewHtml(item.url)) {
							pendingItem = item;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new ShoutcastInfoCallback(this, item));
							trackInfoTask = metadataTask;
							metadataTask.execute(item.url);
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						return;
					}
					pendingItem = item;
					TrackInfoCallback listener = new TrackInfoResult(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetName = item.url;
							String folder = playlist.folder;
							// Assets live under the playlist folder when one is set, e.g. folder
							// "audio" and URL "a.mp3" open "audio/a.mp3".
							if ((folder != null) && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFailure(this));
							}
						}
						return;
					}
					StreamInfoTask streamTask = new StreamInfoTask(listener);
					trackInfoTask = streamTask;
					streamTask.execute(item.url);
				}
				else {
					// With no item to look up, the dialog is removed through the handler so
					// removal happens after this prepare call returns.
					if (handler != null) {
						handler.post(
								new Runnable() {
									@Override
									public void run() {
										Audio373544.this.removeDialog(DIALOG_METADATA_PROGRESS);
									}
								}
						);
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO: {
				// When the flag is already cleared, the views keep their previous content.
				if (!showingTrackInfo) {
					return;
				}
				if (trackInfoView != null) {
					TextView view;
					View viewHeading;
					View viewLine;

					view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						String text;
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							text = trackInfoTitle;
						}
						else {
							text = getString(R.string.track_has_no_title);
						}
						view.setText(text);
					}
					viewHeading = trackInfoView.findViewById(R.id.artist_heading);
					viewLine = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section hides its heading, divider and text together when its
					// value is null or empty, so no empty headings remain.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					viewHeading = trackInfoView.findViewById(R.id.album_heading);
					viewLine = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					viewHeading = trackInfoView.findViewById(R.id.year_heading);
					viewLine = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					viewHeading = trackInfoView.findViewById(R.id.description_heading);
					viewLine = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							// The saved scroll is applied through post so it runs after the text
							// just set has been laid out; only the description section restores
							// it.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(
										new Runnable() {
											@Override
											public void run() {
												scroll.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; any play
	 * order other than SEQUENTIAL checks the shuffle-on entry, and any repeat mode other than
	 * ALL_TRACKS or ONE_TRACK checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					default: {
						id = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults can be empty when the request is interrupted, so the length check comes
		// before reading grantResults[0].
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending pair is cleared whatever the outcome, so a later return from the settings
		// screen cannot resume a request already answered.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return: an expanded status re-expands from
	 * resources, a saved status reloads with a one-day maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio373544_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		leavingForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys written here are the ones onCreate reads back. The dialog's scroll position is read
	 * from the live view only while the dialog is showing; otherwise no scroll value is stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services, registers the three local receivers once each, then
	 * refreshes the controls from whatever service state is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dev.app.najwa.karam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the download cache service
		if (!cacheBound) {
			// bindService returns false when the service cannot be bound, which leaves cacheBound
			// false so onStop does not unbind.
			cacheBound = bindService(new Intent("com.dev.app.najwa.karam.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio service broadcasts state
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.najwa.karam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.najwa.karam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Ringtone service broadcasts completion/error
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dev.app.najwa.karam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register for playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refresh the forms based on audio service status
		refreshControls();
	}

	// Called when the activity is stopped
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio373544_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Remove service broadcast receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next refreshControls looks them up and retitles from the
		// service.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A background of -1 leaves the controls' background unchanged; a text color of -1 makes
	 * applyToolbarColors use the theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or index 0 when there is
	 * no playlist. Previous and next go to the service when it holds this playlist, else only move
	 * the local index and redraw. Shuffle toggles; repeat cycles off, one track, all tracks.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				boolean isSamePlaylist = isPlayingCurrentPlaylist();
				if (isSamePlaylist) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				boolean isSamePlaylist = isPlayingCurrentPlaylist();
				if (isSamePlaylist) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggle
				Playlist.PlayOrder currentMode = getShuffleMode();
				if (currentMode == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Tap works as follows
				//
				// Off          ==> One track
				// One track    ==> All tracks
				// All tracks   ==> Off

				Playlist.RepeatMode currentMode = getRepeatMode();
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
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the track position set when the menu was built, and -1 defers to the base
	 * class. Known groups return true, with analytics for entries that start playback; unknown
	 * groups return the base class's answer.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean trackPlayback = false;

		AudioItem audioItem;
		if (itemId != -1) {
			// Handle item selection
			switch (item.getGroupId()) {
				case GROUP_TRACK_INFO: {
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(DIALOG_METADATA_PROGRESS);
						}
					}
					break;
				}
				case GROUP_RINGTONE: {
					// Settings write access is checked first, because setting a sound changes
					// system settings; storage permission is requested afterwards by
					// setRingtoneWithPermission.
					if (allowRingtone) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}
				case GROUP_NOTIFICATION: {
					if (allowNotification) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}
				case GROUP_ALARM: {
					if (allowAlarm) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}
				case GROUP_SHARE: {
					if (allowShare) {
						Intent intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								int errorId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
							}
						}
						else {
							int errorId = R.string.error_no_playlist;
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case GROUP_DOWNLOAD_AND_PLAY: {
					// Playing and caching are one and the same
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// Fresh request codes keep each PendingIntent distinct, so one
							// download's play intent cannot replace another's.
							int pendingIntentId = RequestCodes.next();
							String trackTitle = audioItem.title;

							// Play once cached
							Intent intent = new Intent("com.dev.app.najwa.karam.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_MANAGER_PREFIX", Audio373544_PlaylistManager.getActionPrefix());
							if ((trackTitle != null) && !trackTitle.isEmpty()) {
								intent.putExtra("com.dev.app.najwa.karam.extra.TITLE", trackTitle);
							}
							// Set playlist callback intent
							Intent playlistIntent = Audio373544_PlaylistManager.createLoadIntent(this, "Audio373544_playlist.json");
							intent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
							if (pendingIntent != null) {
								// When bound, the service streams as soon as enough data has
								// arrived; otherwise it is started with a DOWNLOAD action carrying
								// the same play intent.
								if (cacheService != null) {
									// Start playing as soon as we have enough data to start playing
									cacheService.download(audioItem.url, false, true, pendingIntent);
								}
								else {
									// Load the service and then start downloading and playing once the file is ready
									Intent downloadIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								trackPlayback = true;
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case GROUP_DOWNLOAD: {
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.url);
							}
							else {
								Intent downloadIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case GROUP_CANCEL_DOWNLOAD: {
					if ((playlist != null) && (cacheService != null)) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				case GROUP_PLAY_TRACK:
				case GROUP_PLAY_ITEM: {
					// Start playing
					playTrackAt(itemId);
					trackPlayback = true;
					break;
				}
				case GROUP_PAUSE_CURRENT: {
					if ((audioService != null) && (playlist != null)) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						// Pause and stop act only when the selected row is the current track of
						// the playlist the service is playing.
						if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case GROUP_STOP_CURRENT_TRACK: {
					if ((audioService != null) && (playlist != null)) {
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case GROUP_PLAY_FROM_START: {
					if ((audioService != null) && (playlist != null)) {
						boolean positionChanged = false;
						boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
						// For the current track the service seeks to 0; in either case the stored
						// progress for the URL is reset so playback later starts from the
						// beginning.
						if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(itemId), 0);
							}
							positionChanged = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(itemId), 0);
							positionChanged = true;
						}
						if (positionChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case GROUP_DELETE_FROM_CACHE: {
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.delete(audioItem.url);
							}
							else {
								Intent deleteIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			if (trackPlayback) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// Brings the cache states in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((playlist != null) && (cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// isCurrent is used only together with isSamePlaylist below, so matching
					// against AudioItem.empty() has no effect when another playlist is playing.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (cacheService.isTracked(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								// A downloaded flag is cleared when caching is disabled or the
								// file is gone.
								if (cacheItem.downloaded) {
									// Example: a record marked downloaded whose file was deleted,
									// or any downloaded record while caching is off, is marked not
									// cached.
									if (!(cacheEnabled && isCachedFileAvailable(cacheItem.fileName))) {
										cacheService.setCached(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A record in the DOWNLOADED state without the flag gets the
									// flag when the file exists, or falls back to NONE.
									if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setCached(url, true);
									}
									else {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads restart only with auto-download enabled and only
								// for cacheable, non-live items.
								if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										cacheService.downloadFile(audioItem.url);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !isCurrent)) {
									cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isSamePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A stopped current item keeps its recorded state.
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; consistent records are skipped
					// so changed is set only when something was rewritten.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (cacheService.isTracked(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									cacheService.setCached(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setCached(url, true);
									}
									else {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when a record changed and the task was not cancelled, e.g. by
		 * onStop.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
