/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies of the tracks. In onCreate the playlist is either
 * built straight from resource arrays or requested from Audio373535_PlaylistManager, which answers
 * with local broadcasts that PlaylistManagerReceiver turns into the playlist field.
 * AudioServiceReceiver listens to player broadcasts and keeps the seek bar, time labels, title and
 * play/pause buttons in step. onStart binds both services and registers the receivers, and onStop
 * undoes all of it. The playlist, audioService and cacheService fields are shared by the
 * receivers, the service connections, CacheUpdateTask and the click and menu handlers.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the player buttons and also the playlist adapter's
 * item-click and context-menu listener, which is why refreshList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio373535 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
	/**
	 * True while the cache service binding is held; onStart stores bindService's return value
	 * here, and onStop and onServiceDisconnected clear it, so the next onStart binds again.
	 */
	private boolean cacheBound;

	/**
	 * Registered in onStart for the five player broadcasts and unregistered in onStop. Every
	 * broadcast is dropped unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The check runs before any extra is read, so state from another screen's playlist
			// never moves this seek bar or these buttons.
			if (!isServiceUsingOurPlaylist()) {
				// This is a broadcast for a playlist other than ours.
				return;
			}

			String text = null;

			if ("com.dev.app.najwa.karam.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.dev.app.najwa.karam.extra.STATE");

				// Enum valueOf throws when the extra is missing or names no PlaybackState, so
				// STATE_CHANGED must always carry a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {

					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast arriving before the
						// controls are refreshed looks the view up again rather than skipping the
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// we are showing something other than the track title; clear it
							setTrackTitle("");
						}
						break;

					// A new track is being prepared, so the title comes from the service and
					// progress restarts at zero before any duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// While paused, the blink timer makes the current time flash; every other
					// state calls stopBlinking, which makes the label visible again.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// updatePlayerControls sets the seek bar maximum from the duration and
					// schedules progressUpdater, which then ticks once a second while playing.
					case Playing:
						updatePlayerControls();

						updatePlayButtons(true);

						stopBlinking();
						break;

					default:
						break;
				}

				// Update the playlist to reflect the new state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions arrive in the same units as the seek bar maximum, which comes from
				// getDuration, and nothing is updated until the seek bar has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.najwa.karam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.dev.app.najwa.karam.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track placeholder. Otherwise, when the
				// service is stopped and the label shows something other than the placeholder, the
				// title is blanked; for example, stopped while showing "Song A" and then receiving
				// "Song B" leaves an empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// We are showing something other than the track title.
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here.
			}
			else if ("com.dev.app.najwa.karam.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title as it is.
				text = intent.getStringExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No feedback is shown once the sound has been set.
			}
			else if ("com.dev.app.najwa.karam.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here.
			}
		}
	}

	/**
	 * Handles the results of Audio373535_PlaylistManager. The finished playlist is not carried in
	 * the intent; it is read from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dev.app.najwa.karam.Audio373535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so it compares against
				// the old playlist. It is true when the service has no playlist or has our
				// previous one; a service playing another screen's list gives false and keeps that
				// list.
				boolean service_has_playlist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The repeat and shuffle modes held in preferences override those stored in the
				// loaded file, so the user's latest choice wins over the saved playlist.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlayOrder shuffle = getShuffleMode();

				Playlist p = Audio373535_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.playOrder = shuffle;

					// updateServicePlaylist hands the new list over only when the service has no
					// playlist, or has this same one, and it keeps the service's current track
					// index.
					updateServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded playlist back to Audio373535_playlist.json; savePlaylist
					// also makes it the manager's current playlist.
					savePlaylist();

					if (service_has_playlist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();

					// Blinking restarts here because a reloaded list can arrive while the service
					// is already paused on it.
					if (audioService != null &&
						isServiceUsingOurPlaylist() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dev.app.najwa.karam.Audio373535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We don't have a saved playlist. Generate a new one from our resource arrays via PlaylistManager.
				expandPlaylist();
			}
			else if ("com.dev.app.najwa.karam.Audio373535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, but no save is sent, since the expand request
				// already asked the manager to save. The player controls are not refreshed, and
				// the refresh spinner is hidden even when no playlist came back.
				boolean service_has_playlist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlayOrder shuffle = getShuffleMode();

				Playlist p = Audio373535_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.playOrder = shuffle;

					updateServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (service_has_playlist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.dev.app.najwa.karam.Audio373535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// There is no user feedback needed here.
			}
			else if ("com.dev.app.najwa.karam.Audio373535.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name, and valueOf throws on an unknown name. Only
				// ERROR_EXPANDING hides the spinner, since expandPlaylist is the only request that
				// shows it.
				String statusStr = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusStr != null) {
					status = PlaylistStatus.valueOf(statusStr);
				}

				if (status != null) {
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with the player's state, off the main thread. The activity field must be set before execute,
	 * as cacheConnection does. doInBackground returns whether any record changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio373535 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cancelled;
			boolean cacheModified = false;

			// With no playlist or no cache service nothing is examined, and the result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cache_enabled = CacheSettings.isCacheEnabled();
				boolean downloading_enabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, current is AudioItem.empty(). Both
					// later uses of is_current are combined with same, so its value only matters
					// when same is true.
					boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// If the service is playing our playlist, this is its current track.
					AudioItem current = same ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int item_count = activity.playlist.size();
					for (int index = 0; index < item_count; ++index) {
						// Cancellation is checked once per item, so onStop's cancel(true) ends the
						// loop early. Records already changed stay changed.
						cancelled = isCancelled();
						if (cancelled) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						boolean is_current = item.isSameAs(current);

						if (activity.cacheService.isTracked(uri)) {
							CacheItem cache_item = activity.cacheService.getCacheItem(uri);
							CacheItem.CacheState state;

							// File existence is only checked when caching is enabled. With it off,
							// already_have_it stays false, so the keep flag is cleared.
							if (cache_item.downloaded) {
								boolean already_have_it = false;

								if (cache_enabled) {
									// Check that the file still exists on disk.
									if (activity.cacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0) {
										File f = new File(activity.cacheService.getFilePath(cache_item.fileName));
										already_have_it = f.exists();
									}
								}

								if (!already_have_it) {
									activity.cacheService.setCached(uri, false);
									cacheModified = true;
								}
							}
							else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean already_have_it = false;

								if (cache_enabled) {
									// Check that the file still exists on disk.
									if (activity.cacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0) {
										File f = new File(activity.cacheService.getFilePath(cache_item.fileName));
										already_have_it = f.exists();
									}
								}

								if (already_have_it) {
									activity.cacheService.setCached(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								cacheModified = true;
							}

							// The state is read from the cache_item fetched before the setCached
							// or setStatus calls above.
							state = cache_item.state;

							// Queued items are downloaded only when auto-download is on, the item
							// is downloadable and its source is not live.
							if (downloading_enabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.source.isLive()) {
									activity.cacheService.downloadFile(item.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!same || !is_current))
							{
								// This item is no longer the one being played.
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								cacheModified = true;
							}
						}

						// Mirror the playback state of the current track.
						if (same && is_current) {
							// This runs for tracked and untracked uris alike. Playing plus
							// streaming maps to STREAMING, playing alone to PLAYING, and paused to
							// PAUSED. Any other service state hits continue and leaves the cache
							// state as it is.
							CacheItem.CacheState playback_state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playback_state = CacheItem.CacheState.STREAMING;
								}
								else {
									playback_state = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playback_state = CacheItem.CacheState.PAUSED;
							}

							activity.cacheService.setStatus(uri, playback_state);
							cacheModified = true;
						}
					}
				}
				else {
					// Not connected to the player service; only the cache state can be updated.
					final int item_count = activity.playlist.size();
					for (int index = 0; index < item_count; ++index) {
						cancelled = isCancelled();
						if (cancelled) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						if (!activity.cacheService.isTracked(uri)) {
							continue;
						}

						CacheItem cache_item = activity.cacheService.getCacheItem(uri);

						if (cache_item.downloaded) {
							boolean already_have_it = false;

							if (cache_enabled) {
								// Check that the file still exists on disk.
								if (activity.cacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0) {
									File f = new File(activity.cacheService.getFilePath(cache_item.fileName));
									already_have_it = f.exists();
								}
							}

							if (!already_have_it) {
								activity.cacheService.setCached(uri, false);
								cacheModified = true;
							}
						}
						else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
							boolean already_have_it = false;

							if (cache_enabled) {
								// Check that the file still exists on disk.
								if (activity.cacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0) {
									File f = new File(activity.cacheService.getFilePath(cache_item.fileName));
									already_have_it = f.exists();
								}
							}

							if (already_have_it) {
								activity.cacheService.setCached(uri, true);
							}
							else {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}

							cacheModified = true;
						}
					}
				}
			}

			// The task is a raw AsyncTask, so the flag is boxed and passed to onPostExecute as
			// Object.
			return new Boolean(cacheModified);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheModified = (Boolean) result;

			// A cancelled task does not redraw, because onStop cancels it while the activity is
			// going away.
			if (!isCancelled() && cacheModified) {
				if (activity.recyclerView != null) {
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
	 * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio373535_activity_title);
	}

	/**
	 * Returns "audio_event", that is "Audio" lowercased to "audio" plus "_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The task that fetches info for the track-info dialog. It is cancelled when progress dialog 3
	 * is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;

	/**
	 * The trackInfo fields hold the text shown by dialog 2. onSaveInstanceState saves them and
	 * onCreate restores them, so the dialog survives a configuration change.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * True from showTrackInfo until the user closes dialog 2. onPrepareDialog fills the dialog
	 * only while it is set.
	 */
	boolean trackInfoShowing;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable under GettingTrackInfo, so onCreate knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * hasNewHtml treats a url equal to this value as already known, and dialog 3 then shows empty
	 * stream info without fetching. Saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * refreshPending: a spinner was requested before the refresh menu item existed, and
	 * onCreateOptionsMenu applies it later. refreshNeeded decides whether the refresh item stays
	 * in the menu.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;
	/**
	 * Set from Playlist.isExpandable over the track-type and file arrays. It chooses between a
	 * manager load and a direct build, and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start track 0. It is consumed by whichever of refreshList or onServiceConnected
	 * first has both the playlist and the service.
	 */
	private boolean autoPlayPending;

	// Theme colors
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Background color of the music controls, taken from the toolbar swatch.
	private int toolbarColor;

	// Resource id of the app name used in shared text; -1 until initialized in onCreate.
	int fallbackNameId = -1;

	/**
	 * -1 means no request is pending. Together they carry the request code and playlist row across
	 * the confirm dialog, the system settings screen and the permission callback, none of which
	 * receive the row themselves.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private LocalBroadcastManager broadcastManager;
	private CacheUpdateTask cacheUpdateTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * The mode is read from the REPEAT_MODE preference, defaulting to OFF. valueOf throws on an
	 * unknown stored name, so the playlist, service and OFF fallbacks are only reached when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			String stored_mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(stored_mode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and the preferences, in that
	 * order. commit writes synchronously, so getRepeatMode reads the new value at once. Menu
	 * callers pass a null hint, so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String hint) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (hint != null && hint.length() > 0) {
			showToast(hint);
		}
	}
	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon,
	 * and ALL_TRACKS shows the plain icon. The final tint after the switch is activeColor for both
	 * of the latter. Unknown modes return early, inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = activeColor;

			switch (mode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup as getRepeatMode, but on the PLAYLIST_MODE preference with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlayOrder order = null;

		if (prefs != null) {
			String stored_mode = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
			order = Playlist.PlayOrder.valueOf(stored_mode);
		}

		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			}
			else if (audioService != null) {
				order = audioService.getPlayOrder();
			}
			else {
				order = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Choosing SHUFFLE reshuffles our playlist every time. The service's playlist is reshuffled
	 * only when its order differs from ours; when the two are the same object, as after
	 * onServiceConnected adopts the service copy, it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.PlayOrder mode, String hint) {
		if (playlist != null) {
			playlist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.playOrder = mode;

			if (mode == Playlist.PlayOrder.SHUFFLE) {
				boolean same = playlist != null && p.hasSameOrder(playlist);
				if (!same) {
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (hint != null && hint.length() > 0) {
			showToast(hint);
		}
	}


	/**
	 * One toast is reused, so quick taps on shuffle or repeat replace its text instead of queueing
	 * separate toasts.
	 */
	private Toast toast = null;
	private void showToast(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}


	/**
	 * statusText records what is on screen, so the receivers and updatePlayerControls can tell the
	 * placeholder from a title or an error. The view is looked up lazily because onStop and
	 * playTrack set it to null.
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

	/**
	 * serviceStarting is set as soon as bindService is called, and serviceBound once the
	 * connection arrives. onStop unbinds if either is set, so a binding that never connected is
	 * still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	private AudioService audioService;
	private Playlist playlist;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * True for a non-null url that differs from lastBadHtml; a null url always counts as nothing
	 * new.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * From API 23 the system's canWrite answer is used; older versions always return true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Codes 1 to 3 select the RingtoneManager type in requestRingtonePermissionAndSet and
	 * onRequestPermissionsResult. Code 50 is the startActivityForResult code for the
	 * write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The row and request are stored before the dialog appears. OK opens this package's
	 * write-settings screen, and onActivityResult continues from there. The other button or
	 * cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission(int request, int position) {
		pendingPermissionRequest = request;
		pendingPermissionPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog attaches this one listener to both buttons, so the
						// which argument tells OK apart from Cancel.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dev.app.najwa.karam"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				});
	}

	/**
	 * pendingPermissionPosition holds the playlist row position. The permission callback only receives
	 * the request code, so it reads the row from this field.
	 */
	private void requestRingtonePermissionAndSet(int request, int position) {
		pendingPermissionRequest = request;
		pendingPermissionPosition = position;
		// With storage permission already granted, the sound is set at once. If a rationale is
		// due, a dialog asks first; otherwise the system prompt appears directly. Both prompts
		// report to onRequestPermissionsResult, which reads the stored row.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field when OK is
										// pressed, which still holds the value stored on entry.
										ActivityCompat.requestPermissions(Audio373535.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}
		}
		else {
			switch (request) {
				case REQUEST_RINGTONE_PERMISSION:
					setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_PERMISSION:
					setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_PERMISSION:
					setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The direct path has finished, so the pending values are cleared here, as
			// onRequestPermissionsResult does for the prompted path.
			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True when there is no TelephonyManager or its phone type is not NONE, so a missing service
	 * counts as having a phone. It hides the ringtone menu entry and blocks the ringtone type.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, row passing
	 * isValidIndex, source not live, and a phone present for the ringtone type. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int item, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(item)) {
				audioItem = playlist.getItem(item);
			}
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else {
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getTypeName(int type) {
		int text;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				text = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				text = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				text = R.string.alarm_sound;
				break;
			default:
				throw  new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(text);
	}

	/**
	 * Asks the manager to read Audio373535_playlist.json with the given maximum age. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.dev.app.najwa.karam.Audio373535.PlaylistManager.action.LOAD", null, this, Audio373535_PlaylistManager.class);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373535_playlist.json");
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * A playlist carrying only the key, modes and id is stored as the manager's current playlist
	 * before the service starts. The resource array ids are then sent so the manager can build the
	 * tracks, save the result, and broadcast PLAYLIST_EXPANDED. The spinner stays up until that
	 * reply or an ERROR_EXPANDING reply.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.najwa.karam.Audio373535.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373535_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio373535/playlist_841748_532887_373535";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio373535_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373535_track_files);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373535_track_titles);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373535_track_descriptions);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373535_track_types);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373535_playlist.json");
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The manager saves whatever its current playlist is, so ours is stored there before SAVE is
	 * sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.najwa.karam.Audio373535.PlaylistManager.action.SAVE", null, this, Audio373535_PlaylistManager.class);
		intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373535_playlist.json");
		Audio373535_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist. The scroll position
	 * is restored from listIndex in the activity's own preferences, a different file from
	 * getPrefs.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// If the adapter doesn't exist yet, create it.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373535));
		}
		// Otherwise update the list content.
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start a requested track now that the playlist is ready.
		if (playlist != null && audioService != null) {
			// This is the other place an auto-play request is consumed, when the playlist arrives
			// after the service connected. Playback starts only while the service is stopped, or
			// paused on a different playlist. The request is dropped either way, so it can fire at
			// most once.
			if (autoPlayTrack >= 0) {
				// Example: AutoPlayTrack 3 while the service is paused on our own playlist gives
				// same true and not stopped, so nothing starts and the request is still cleared.
				// Paused on another list, track 3 would start.
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The named preferences file holding REPEAT_MODE and PLAYLIST_MODE. The scroll state lives in
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dev.app.najwa.karam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first completely visible row, using 0 when there is none (NO_POSITION), plus the
	 * playlist's playback state and current index. Nothing is written until the layout manager
	 * exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * When the refresh menu item exists, its action view becomes the progress layout at once.
	 * Otherwise refreshPending is set so onCreateOptionsMenu can call this again; that second call
	 * finds the item and clears the flag.
	 */
	private void showRefreshProgress() {
		boolean do_start;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			do_start = false;
		}
		else {
			// The menu isn't ready yet; start the progress once it is.
			do_start = true;
		}
		refreshPending = do_start;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshPending = false;
	}

	/**
	 * Runs on the seek bar's message queue and reposts itself every 1000 ms while the service is
	 * playing, so it stops by itself on pause or stop. A position of -1 is written to the bar as
	 * is, and the label shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int sound_pos = audioService.getPosition();

				if (sound_pos != -1) {
					seekBar.setProgress(sound_pos);
					setCurrentTimeText(TimeFormatter.format(sound_pos));
				}
				else {
					seekBar.setProgress(sound_pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The seek bar is always looked up again. With no service, or a service on another playlist,
	 * every control returns to the placeholder state. Otherwise the bar is enabled, filled from
	 * the current track, and given a listener for user seeks.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServiceUsingOurPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();


				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when nothing, or the no-track placeholder, is
				// showing, so an error message from an ERROR broadcast stays visible.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					// we are not showing something else already; update with the current title
					setTrackTitle(audioService.getNowPlayingText());
				}

				String text;

				int sound_pos = audioService.getPosition();

				if (sound_pos != -1) {
					seekBar.setProgress(sound_pos);
					text = TimeFormatter.format(sound_pos);
				}
				else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);

				// A duration of -1 shows "0:00"; any other value is formatted by TimeFormatter, as
				// the position is.
				int duration = audioService.getDuration();
				text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(text);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are acted on, since programmatic setProgress calls also
					// reach this listener. The service seeks only when it is on our playlist, but
					// the time label follows the drag either way.
					if (fromUser && audioService != null) {
						if (isServiceUsingOurPlaylist()) {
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
			});

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause swap visibility. For example, state true while the service plays another list
	 * still shows Play, because Pause is reserved for our own playlist.
	 */
	private void updatePlayButtons(boolean state) {

		boolean playing = state;

		// Only show the Pause button while our own playlist is playing.
		if (playing && isServiceUsingOurPlaylist()) {
			playing = true;
		}
		else {
			playing = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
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
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean blinkVisible = false;

	// Timer that blinks the current time while media is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the thread that constructs the activity, the main thread. Track-info callbacks
	 * post dialog work through it.
	 */
	private final Handler handler = new Handler();
	private AudioCacheManager playbackHandle;
	private AudioCacheService cacheService;
	private String statusText;

	/**
	 * Taken from the AutoPlayTrack intent extra, with -1 meaning none. It is consumed once, by
	 * onServiceConnected or refreshList.
	 */
	private int autoPlayTrack = -1;

	private int rotation = -1;

	/**
	 * The service is reached through the reference held by ServiceBinder. The playlist is
	 * reconciled next: an empty service receives ours, a service holding the same playlist has its
	 * copy adopted so both share one object and index, and a service on another list is left
	 * alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updatePlayerControls();

			if (audioService != null && isServiceUsingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Have the service use our playlist.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();

				if (p == null || p.size() == 0) {
					// The service hasn't been given a playlist yet.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(p)) {
					// Use the service's copy of our playlist.
					playlist = p;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}

				// Unlike refreshList, this path starts the requested track whatever state the
				// service is in.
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

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service switches to audio_cache.dat, a load of Audio373535_cache.dat
	 * is requested, and CacheUpdateTask starts reconciling. Disconnection clears the bound flag
	 * and playbackHandle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio373535_cache.dat");

			// Reconciles our tracks' cache entries now that the cache service is at hand.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio373535.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			playbackHandle = null;
		}
	};

	private boolean configChanging;

	/**
	 * False whenever either the service or the playlist is missing.
	 */
	private boolean isServiceUsingOurPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands our playlist to the service, keeping its current track where possible.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Without a service playlist, the new list is set directly. Example: if the service's
		// index is 2 but the item there is not what it plays, and it plays "b.mp3" found at row 5
		// of the new list, the new list's index becomes 5. A service holding a different playlist
		// identity returns early and keeps its own.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// prepareComparison must come before isEqualTo.
				Playlist.prepareComparison();
				// The service's current item is looked up as an item first, then by url, so a
				// rebuilt item with the same url still matches.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied across so the list rows keep showing
				// playing or paused after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Saves the dialog text fields, the refresh flags and statusText, all restored in onCreate.
	 * The scroll offset is read from the dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Marks a configuration change in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbar_color, int toolbar_theme) {
		// -1 means no toolbar swatch, and the controls then keep their background. The theme value
		// is always forwarded, and -1 there makes applyToolbarTheme use the toolbar_theme
		// attribute.
		if (toolbar_color != -1) {
			toolbarColor = toolbar_color;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(toolbar_theme);
	}

	/**
	 * With -1, activeColor becomes the primary text color of the toolbar theme, or stays unchanged
	 * when no theme resolves. inactiveColor is the theme's secondary color derived from
	 * activeColor, or activeColor itself. The transport buttons and labels get the active color
	 * and the two mode indicators the inactive one, until update*Indicator recolors them by mode.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFor(this, theme));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFor(this, theme), activeColor);
		}

		ImageView player = (ImageView) findViewById(R.id.play);
		if (player != null) {
			player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		player = (ImageView) findViewById(R.id.pause);
		if (player != null) {
			player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		player = (ImageView) findViewById(R.id.prev);
		if (player != null) {
			player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		player = (ImageView) findViewById(R.id.next);
		if (player != null) {
			player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		player = (ImageView) findViewById(R.id.indicator_shuffle);
		if (player != null) {
			player.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		player = (ImageView) findViewById(R.id.indicator_repeat);
		if (player != null) {
			player.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in the inactive color. SHUFFLE keeps the current drawable
	 * and tints it active. Unknown modes return early, inactive.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The index is set first, so later controls see the chosen row. Without an adapter item or a
	 * connected service, only the index changes. Otherwise a play intent carrying TRACK_INDEX is
	 * sent, and an unbound service is bound with that same intent.
	 */
	private void playTrack(int item) {
		if (playlist != null) {
			playlist.setCurrentIndex(item);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(item) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", item);

			startService(intent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio373535_activity_title);

		// The controls are inflated from the stub before the button lookups below, which expect
		// the inflated views. A null inflate result hides the stub.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			controls.setInflatedId(View.NO_ID);

			View view = controls.inflate();
			if (view == null) {
				controls.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Several methods, the receivers and playTrack among them, call recyclerView.getAdapter()
		// without a null check, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackNameId == -1) {
			fallbackNameId = AppResources.getAppNameId(this);
		}

		// True if track info was showing or being fetched when the state was saved.
		boolean trackInfoPending;

		// Restores the dialog fields, status text and refresh flags saved by onSaveInstanceState.
		// A saved pendingItem also counts as track info pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		// A track to start playing as soon as the playlist is ready.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		boolean start_loading = true;

		// While the manager is already loading or expanding, no new request is sent and its
		// broadcast is awaited. The expandable flag is computed only on a fresh start, since
		// otherwise it came from the saved state.
		if (Audio373535_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager is already working; its broadcast will arrive on its own.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio373535_track_types,
					R.array.Audio373535_track_files
				);
				refreshNeeded = playlistExpandable;
			}

			if (Audio373535_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}

			start_loading = false;
		}

		if (start_loading) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio373535_track_types,
				R.array.Audio373535_track_files
			);

			if (playlistExpandable) {
				refreshNeeded = true;

				long expire_msecs = 86400000; // 24 hours

				// With a track-info dialog showing or pending, the load is requested with a
				// maximum age of 0 instead of 86400000.
				if (trackInfoShowing || trackInfoPending) {
					expire_msecs = 0;
				}

				loadPlaylist(expire_msecs);
			}
			else {
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays, without the manager, and shown at once; the service receives it in
				// onServiceConnected.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio373535/playlist_841748_532887_373535";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio373535_track_files, R.array.Audio373535_track_titles, R.array.Audio373535_track_descriptions, R.array.Audio373535_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playOrder = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		Intent intent;

		int id = v.getId();
		if (id == R.id.play) {
			// Play does nothing until the service has connected. When it has, the service gets our
			// playlist and the current index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays our list, prev and next are sent to it. Otherwise only our
			// playlist's index moves and the list is redrawn, without starting playback.
			if (isServiceUsingOurPlaylist()) {
				// Service is running our list.
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
		else if (id == R.id.next) {
			if (isServiceUsingOurPlaylist()) {
				// Service is running our list.
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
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
		else if (id == R.id.indicator_shuffle) {
			Playlist.PlayOrder mode = getShuffleMode();

			// Shuffle toggles between two modes; any order other than SEQUENTIAL switches back to
			// SEQUENTIAL.
			if (mode == Playlist.PlayOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
			// step.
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

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int childPosition) {
		// The group id encodes the action and the item id carries the row, which
		// onContextItemSelected reads back. The info entry appears only for an existing item, and
		// the ringtone entry only on a device with a phone.
		if (playlist == null || !playlist.isValidIndex(childPosition)) {
			return;
		}

		AudioItem item = playlist.getItem(childPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, childPosition, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isPhoneAvailable()) {
			menu.add(1, childPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, childPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, childPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, childPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu items with id -1 are not playlist rows, so they go to the superclass.
		int childPosition = item.getItemId();
		if (childPosition == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
			// Groups 1 to 3 share one path: without write-settings access the settings screen is
			// asked for first, then storage permission, and the type is chosen by the request
			// code.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermissionAndSet(REQUEST_RINGTONE_PERMISSION, childPosition);
					}
					else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, childPosition);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermissionAndSet(REQUEST_NOTIFICATION_PERMISSION, childPosition);
					}
					else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, childPosition);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermissionAndSet(REQUEST_ALARM_PERMISSION, childPosition);
					}
					else {
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, childPosition);
					}
				}
				break;
			// Share sends the item's listening text as plain text. The app-name fallback is used
			// when that text is empty.
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(childPosition);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppResources.getAppName(this, fallbackNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			// Only pendingItem is set here; onPrepareDialog for dialog 3 starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(childPosition);
					if (audio_item != null) {
						pendingItem = audio_item;
						showDialog(3); // Progress
					}
				}
				break;
			// Download-then-play. A PendingIntent is built for AudioService's PLAY action carrying
			// the row, playlist id, manager prefix, title, and a pending load intent for the
			// playlist file, and the cache service is given it to fire after downloading.
			// RequestCodes.next() gives each PendingIntent its own request code, so one does not
			// stand in for another.
			case 11:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(childPosition);
					if (audio_item != null &&
						audio_item.isDownloadable() &&
						!audio_item.source.isLive())
					{
						int play_code = RequestCodes.next();

						Playlist p = playlist;
						String title = audio_item.title;

						Intent play_intent = new Intent(
							"com.dev.app.najwa.karam.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);

						play_intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", childPosition);
						play_intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
						if (p != null) {
							play_intent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_ID", p.id);
						}
						play_intent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_MANAGER_PREFIX", Audio373535_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							play_intent.putExtra("com.dev.app.najwa.karam.extra.TITLE", title);
						}

						Intent loadIntent = Audio373535_PlaylistManager.createLoadIntent(this, "Audio373535_playlist.json");
						play_intent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent play_pending = PendingIntent.getService(
							this,
							play_code,
							play_intent,
							0
						);

						if (play_pending != null) {
							if (cacheService != null) {
								cacheService.download(audio_item.url, false, true, play_pending);
							}
							else {
								Intent download_intent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download_intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audio_item.url);
								download_intent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", true);
								download_intent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT", play_pending);
								startService(download_intent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, for downloadable items that are not live, through the bound service
			// or a DOWNLOAD intent with autoplay off.
			case 12:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(childPosition);
					if (audio_item != null &&
						audio_item.isDownloadable() &&
						!audio_item.source.isLive())
					{
						if (cacheService != null) {
							cacheService.downloadFile(audio_item.url);
						}
						else {
							Intent download_intent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download_intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audio_item.url);
							download_intent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", false);
							startService(download_intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; with none, nothing is sent.
				if (playlist != null && cacheService != null) {
					AudioItem audio_item = playlist.getItem(childPosition);
					if (audio_item != null) {
						cacheService.cancelDownload(audio_item.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(childPosition);

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop (groups 16 and 17) apply only to the row that is the current
				// track of the service's list, which must be our playlist.
				if (audioService != null && playlist != null) {
					boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());
					boolean playable = same_playlist && playlist.isCurrentIndex(childPosition);

					if (playable) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());
					boolean playable = same_playlist && playlist.isCurrentIndex(childPosition);

					if (playable) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current track the player seeks to 0 and the stored progress is cleared. For
			// any other row only the stored progress is cleared, which needs the cache service;
			// the list is redrawn only if something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());
					boolean playable = same_playlist && playlist.isCurrentIndex(childPosition);
					boolean reset = false;

					if (playable) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(childPosition), 0);
						}

						reset = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(childPosition), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy through the bound service, or otherwise through a DELETE
			// intent.
			case 19:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(childPosition);
					if (audio_item != null) {
						if (cacheService != null) {
							cacheService.delete(audio_item.url);
						}
						else {
							Intent download_intent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							download_intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audio_item.url);
							startService(download_intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Example: title "Song", album "A", artist "B" and no year give "Song (A, B)", and a shareable
	 * item appends " " plus its url. With no title, only the url is used. The result is always
	 * formatted through listening_to, even when the metadata is empty.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String metadata = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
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
				if (audioItem.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.url;
				}
				metadata = title;
			}
			else {
				// Without a title, fall back to the item's uri.
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					metadata = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, metadata);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach it. OK and cancel both clear trackInfoShowing, so the
			// dialog is not restored after rotation.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and clears pendingItem. Removing the dialog
				// makes the next showDialog(3) build a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);    // progress
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each of the artist, album, year, stream and description sections is shown only
				// when its text is non-empty. The title falls back to the track_has_no_title
				// string.
				if (trackInfoShowing && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description height is known. Before that, scrollTo would have
								// nothing to scroll.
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// The fetch is chosen by source: live streams use MetadataFetchTask unless the url is
			// already known, assets use AssetInfoTask, and everything else uses StreamInfoTask on
			// the url. The callback objects receive the results. Without a pending item, a failure
			// runnable is posted.
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.source.isLive()) {
						if (hasNewHtml(item.url)) {
							pendingItem = item;
							MetadataFetchTask task = new MetadataFetchTask(new Audio373535_ShoutcastInfoCallback(this, item));
							trackInfoTask = task;
							task.execute(new String[]{item.url});
						}
						else {
							// This stream is known to give no info; show what we have.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						break;
					}

					pendingItem = item;
					TrackInfoCallback callback = new Audio373535_TrackInfoResult(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String uri = item.url;
							String folder = playlist.folder;
							// Example: folder "sounds" and url "a.mp3" open "sounds/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio373535_ItemInfoDisplay(this, item));
							}
						}
						break;
					}

					StreamInfoTask task = new StreamInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[]{item.url});
				}
				else if (handler != null) {
					handler.post(new Audio373535_TrackInfoFailure(this));
				}
				break;
			}
		}
	}

	/**
	 * Can be called from any thread; all view work is posted to the handler. Example: item title
	 * "Radio" and song "X" give the title "Radio", two line separators, then "X". The artist,
	 * album and year fields are blanked, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);    // progress
					if (info != null && info != ShoutcastInfo.empty()) {
						String ls = System.getProperty("line.separator");

						String title = info.getSongTitle();
						if (title.length() > 0) {
							title = item.title + ls + ls + title;
						}
						else {
							title = item.title;
						}
						trackInfoTitle = title;

						StringBuilder details;
						details = new StringBuilder();
						// Any non-zero online value counts as online.
						details.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						details.append(ls).append(getString(R.string.metadata_current_listeners, new Object[]{
								Integer.valueOf(info.currentListeners),
								Integer.valueOf(info.uniqueListeners)
						}));
						details.append(ls).append(getString(R.string.metadata_peak_listeners, new Object[]{
								Integer.valueOf(info.peakListeners)
						}));
						details.append(ls).append(getString(R.string.metadata_max_listeners, new Object[]{
								Integer.valueOf(info.maxListeners)
						}));
						details.append(ls).append(getString(R.string.metadata_bitrate, new Object[]{
								Integer.valueOf(info.bitrate)
						}));
						trackInfoShoutcast = details.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					trackInfoShowing = true;
					showDialog(2); // Track info dialog

					hasNewHtml(item.url);
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action and is skipped while a bind is in progress or already
		// held. The cache bind stores bindService's result, so a failed bind is tried again on the
		// next start.
		if (serviceBound == false && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.dev.app.najwa.karam.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.dev.app.najwa.karam.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop clears
		// the fields, so no receiver is registered twice.
		if (audioReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.dev.app.najwa.karam.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.najwa.karam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.najwa.karam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.dev.app.najwa.karam.Audio373535.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.najwa.karam.Audio373535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.najwa.karam.Audio373535.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.najwa.karam.Audio373535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.najwa.karam.Audio373535.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Set the UI from the service's current state.
		updatePlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is reloaded here. Manager status EXPANDED triggers another
		// expand, and SAVED a load with a 24-hour maximum age; any other status does nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio373535_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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
	protected void onPause() {
		super.onPause();

		// The scroll position is saved on every pause, so refreshList can restore it later.
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding. Then the cache
		// task is cancelled, both services are unbound, and all three receivers are unregistered.
		if (playlistExpandable && !Audio373535_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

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

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Any running info fetch is cancelled and the references are released before the
		// superclass tears the activity down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned as an action, or removed when hidden. The refresh item is kept only when
		// refreshNeeded, and a spinner requested earlier is applied now that the item exists.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// The submenu check marks follow the stored modes, since a mode can also change
				// through the on-screen indicators.
				MenuItem checked = submenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checked_id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checked_id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checked_id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checked = submenu.findItem(checked_id);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}


		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled;

		Playlist.PlayOrder shuffle;
		Playlist.RepeatMode repeat;

		switch (item.getItemId()) {

			// The shuffle choices are applied and then still passed to the superclass, because
			// handled stays false. The repeat choices count as handled only when a playlist
			// exists.
			case R.id.shuffle_mode_off:
				shuffle = Playlist.PlayOrder.SEQUENTIAL;
				setShuffleMode(shuffle, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffle = Playlist.PlayOrder.SHUFFLE;
				setShuffleMode(shuffle, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.share:
				String listeningText = "";
				// When the service has a track, even from another playlist, its now-playing text
				// and shareable url are used. Otherwise our playlist's current item is used, and
				// finally the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppResources.getAppName(this, fallbackNameId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				handled = true;
				break;
			// The scroll position is saved before the expand, so refreshList can return to it when
			// PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				// Scrolls the list to the track the service plays from our playlist; the toast says
				// when there is none.
				if (isServiceUsingOurPlaylist() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// A denied or empty result sets nothing. The pending request and row are cleared after
		// every result, including codes passed to the superclass.
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Returning from the write-settings screen with access granted moves on to the storage
			// permission step, using the stored request and row; without access the pending values
			// are cleared.
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
						requestRingtonePermissionAndSet(pendingPermissionRequest, pendingPermissionPosition);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
