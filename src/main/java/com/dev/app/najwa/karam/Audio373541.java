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
import android.content.res.Resources;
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
 * Handles its own control-button clicks and is passed to PlaylistAdapter three times in
 * refreshTrackList, so row taps arrive in onItemClick and row context menus are built in
 * onCreateItemContextMenu.
 */
public class Audio373541 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it once, and
     * both share paths use it for the fallback text when an item gives nothing to share.
     */
    int appNameId = -1;

    // context menu items
    private boolean ringtoneMenuEnabled = true;

    /**
     * These flags, together with ringtoneMenuEnabled, are checked both when
     * onCreateItemContextMenu adds an entry and when onContextItemSelected handles one, so turning
     * a flag off hides the entry and also ignores its group id.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    // activity menu items
    private boolean shareActionEnabled = true;

    // local broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * repeated start and stop pairs never register one receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created lazily by showToast and reused, so a second announcement replaces
     * the text of the first instead of queuing another toast.
     */
    private Toast toast = null;

    // values that style music controls
    private int accentColor;

    /**
     * Both start as white with alpha 0xdf and are replaced by applyToolbarTheme from the toolbar
     * theme or from a swatch colour; the shuffle and repeat indicators switch between them to show
     * whether a mode is on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a stopped player clears
     * the title or the title is refreshed from the service.
     */
    private String statusText;

    // assorted boolean flags
    private boolean serviceBound = false;

    /**
     * bindRequested is set when bindService is called and serviceBound only when
     * onServiceConnected runs; onStop unbinds when either is set, so a bind that has not connected
     * yet is still released.
     */
    private boolean bindRequested = false;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retained;

    /**
     * refreshAnimating true means the refresh animation was asked for before the refresh menu item
     * existed; onCreateOptionsMenu starts it then. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item; it follows
     * playlistExpandable when onCreate decides how to obtain the playlist.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable finds expandable entries in the track resource arrays; it
     * switches on manager loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, the first track is played once both the playlist and
     * the service are ready; the flag is consumed on that attempt whether or not playback starts.
     */
    private boolean resumePending;
    // music controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily with findViewById and cached; onStop clears
     * trackTitleView and seekBar so they are looked up again after restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;

    private ImageButton pauseButton;
    private View trackInfoView;

    // track info data
    String trackInfoTitle;
    /**
     * These fields hold the content of the track info dialog (id 2); onPrepareDialog copies them
     * into its views and onSaveInstanceState stores them so the dialog can be refilled after the
     * activity is recreated.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * URL whose last info fetch failed; shouldFetchHtml refuses a fetch for an equal URL. Being
     * volatile, a write made on any thread is seen by the next read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched behind the progress dialog (id 3); onPrepareDialog reads it
     * to choose the fetch task, showTrackInfo clears it, and a non-null value restored in onCreate
     * keeps the playlist max age at 0.
     */
    AudioItem pendingItem;

    // running track info task
    TrackInfoTask pendingInfoTask;

    // recycler view components
    protected RecyclerView recyclerView;
    /**
     * Needed to restore and save the list scroll position and to scroll to the current track from
     * the options menu.
     */
    protected LinearLayoutManager layoutManager;

    // set ringtone request variables
    private int pendingRequestCode = -1;

    /**
     * -1 in both fields means no ringtone request is pending. Request codes 1, 2 and 3 stand for
     * ringtone, notification sound and alarm sound, matching the context-menu group ids, and the
     * pair survives the permission dialogs and the settings screen until a result arrives.
     */
    private int pendingTrackIndex = -1;

    /**
     * cacheService is set when the cache binding connects; cacheConnected is already set from the
     * bindService result in onStart, before the connection arrives, and cleared on disconnect or
     * unbind.
     */
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    private AudioCacheManager pendingLoader;
    // handler for posting to the UI thread
    private final Handler handler = new Handler();
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, after which index and order changes made by either
     * side are seen by both.
     */
    private Playlist playlist;
    /**
     * Obtained from the binder in onServiceConnected and set to null in onDestroy; it stays set
     * after onServiceDisconnected, which only clears serviceBound.
     */
    private AudioService audioService;

    // blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run shows the view when blinkVisible is true and hides it otherwise, then
                // flips the flag, so successive runs alternate; nothing happens before
                // currentTimeView has been looked up.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink run hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Non-null only while the options menu exists and holds the refresh item, which requires
     * needRefresh; start and stop of the refresh animation act on it.
     */
    private MenuItem refreshItem;

    private static boolean enabled = true;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback of another playlist does not move these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dev.app.najwa.karam.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed
                String stateString = intent.getStringExtra("com.dev.app.najwa.karam.extra.STATE");

                // valueOf throws IllegalArgumentException if the extra names no PlaybackState
                // constant and NullPointerException if the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Preparing and Playing show the pause button, Stopped and Paused show the play
                // button; Preparing and Stopped reset progress to zero, Playing reloads all values
                // from the service, and only Paused starts the blinking time.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // true means playing to updatePlayPauseButtons, so the play button is
                        // hidden and the pause button shown.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio373541.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so a title already reading no_track stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audio373541.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reads duration and position from the service and
                        // starts the one-second progress runnable, which a fresh Preparing state
                        // cannot do.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blinker runs until a later Preparing, Stopped or Playing state calls
                        // stopBlinking.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // update track list if items changed color
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED".equals(action)) {
                // Playback position changed
                if (seekBar != null) {
                    // A missing position extra counts as 0, moving the bar to its start.
                    int position = intent.getIntExtra("com.dev.app.najwa.karam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing track changed
                String nowPlayingText = intent.getStringExtra("com.dev.app.najwa.karam.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; otherwise, when the service is stopped
                // and the title shows something other than no_track, the new text is replaced by
                // "" so a stopped player keeps a blank title as the Stopped branch leaves it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED".equals(action)) {
                // Player changing tracks
            } else if ("com.dev.app.najwa.karam.broadcast.ERROR".equals(action)) {
                // Error occurred
                String error = intent.getStringExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE");
                // Without a message the title keeps its current text.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dev.app.najwa.karam.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // get description of audio item
    private String describeItem(AudioItem item) {
        // Builds the share text for an item. Example: title "Song", artist "A", no album, year
        // "2001" gives "Song (A, 2001)"; a shareable item adds a space and its URL. An item
        // without a title falls back to its URL, and a null item gives "", before the result is
        // put into the listening_to format.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistAvailable = (artist != null && artist.length() > 0);
                boolean albumAvailable = (album != null && album.length() > 0);
                boolean yearAvailable = (year != null && year.length() > 0);
                boolean extraMetadata = (artistAvailable || albumAvailable || yearAvailable);
                // Parentheses appear only if at least one of artist, album or year is present;
                // album "B" alone gives "Song (B)", and artist with album gives "Song (A, B)".
                if (extraMetadata) {
                    title += " (";
                    if (artistAvailable) {
                        title += artist;
                        if (albumAvailable) {
                            title += (", " + album);
                        }
                        if (yearAvailable) {
                            title += (", " + year);
                        }
                    } else if (albumAvailable) {
                        title += album;
                        if (yearAvailable) {
                            title += (", " + year);
                        }
                    } else if (yearAvailable) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;

                // If external item, add its URI after the title
                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    String uri = item.url;
                    description += uri;
                }
            } else {
                // An item with no title and no URL leaves the description as "".
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    description = item.url;
                }
            }
        }
        // The format is applied even when the description is empty, so callers test the length of
        // the formatted result rather than the raw description.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Records the request first so that both the rationale dialog and onRequestPermissionsResult
     * can find the track later. Without WRITE_EXTERNAL_STORAGE the permission is requested, after
     * a confirm dialog when Android asks for a rationale, using requestCode itself as the
     * permission request code so the result arrives as 1, 2 or 3. With the permission the sound is
     * set at once and the pending pair is cleared.
     */
    private void requestStorageForRingtone(int requestCode, int contextMenuItem) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextMenuItem;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission if accepted.

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                                                      int which) {
                        // OK requests the permission and leaves the pending pair for
                        // onRequestPermissionsResult; Cancel and any other button clear it, since
                        // no result will follow.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(
                                                Audio373541.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                // Dismissing the dialog without a button also clears the pending pair.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
                // any other code sets nothing but still clears the pending pair below.
                case 1: {
                    setAsRingtone(contextMenuItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(contextMenuItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(contextMenuItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing maxAgeMillis
     * along with it; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts it listens for.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dev.app.najwa.karam.Audio373541.PlaylistManager.action.LOAD", null, this,
                Audio373541_PlaylistManager.class);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373541_playlist.json");
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The pending fields are cleared on the calling thread before posting, so a cancel of the
     * progress dialog arriving meanwhile finds no task to cancel; all view and dialog work is
     * posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // this method is invoked from a background task
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 dismisses the progress dialog and drops it, so the next
                    // showDialog(3) creates a fresh one.
                    removeDialog(3);
                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as "no info".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title the dialog title reads the item title, a blank line,
                        // then the song title, because the separator is added twice.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value shows as online, and zero as offline.
                        shoutcast = getString((info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)) + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked because neither info source here provides
                    // them, and onPrepareDialog hides a section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top; only a restored instance state
                    // brings back another scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio373541.this.showDialog(2); // must come last because onPrepareDialog is called as
                    // part of this call if displaying
                    Audio373541.this.shouldFetchHtml(item.url);
                }
            });
        }
    }

    /**
     * When preferences exist the stored name or the default "OFF" is always found, so mode is
     * non-null and the playlist and service fallbacks run only if getPrefs returns null. valueOf
     * throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rules as getSavedRepeatMode: nothing stored gives SEQUENTIAL, the playlist and service
     * fallbacks apply only without preferences, and an unknown stored name throws.
     */
    private Playlist.PlayOrder getSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlayOrder order = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            order = Playlist.PlayOrder.valueOf(name);
        }

        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * The activity playlist is reshuffled every time SHUFFLE is chosen. The service copy is
     * reshuffled only when hasSameOrder reports a difference, or when there is no activity
     * playlist. commit writes the mode synchronously on the calling thread.
     */
    private void setShuffleMode(Playlist.PlayOrder order, String announcement) {
        // For SEQUENTIAL only the playOrder field is set on each copy; no reordering call is made
        // here.
        if (playlist != null) {
            playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                // With no activity playlist the service copy is shuffled outright. When both
                // fields refer to one object, as after onServiceConnected adopts the service
                // playlist, the shuffle just above has already reordered it.
                boolean currentShuffle = (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);
                if (!currentShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The mode is written to preferences after the indicator update; onClick reads it back
        // through getSavedPlaylistMode to decide the next toggle, so this write is what makes the
        // shuffle button alternate.
        updateShuffleIndicator(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor; SEQUENTIAL and any other
     * order restore the plain shuffle icon tinted with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder order) {
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            switch (order) {
                case SEQUENTIAL:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btnShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending tinted
     * with activeColor; OFF and other values use the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            switch (mode) {
                case OFF:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btnRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btnRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the activity playlist, the indicator and the stored
     * REPEAT_MODE; passing a null or empty announcement, as the options menu does, skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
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
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers closing the dialog without pressing a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // show play or pause button
    private void updatePlayPauseButtons(boolean showPlay) {
        // The pause button shows only if the caller reports playing and the service is playing
        // this playlist; when the service plays another playlist the play button is shown.
        boolean play = (showPlay && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean shouldFetchHtml(String url) {
        // don't fetch html if last fetch failed
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues with the
     * storage step if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int contextMenuItem) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextMenuItem;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.najwa.karam"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Null or empty text is ignored; the toast is first created with empty text and then given the
     * real text, so the same instance serves every later call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // apply colors to media controls
    private void applyToolbarTheme(int swatchColor) {
        // set active color from the toolbar theme unless a swatch color is given
        if (swatchColor == -1) {
            // Reached when swatchColor is -1, which also happens for a swatch of opaque white
            // because 0xFFFFFFFF is -1 as an int. A resolved theme of 0 means no toolbar theme,
            // and activeColor then keeps its previous value.
            int attribute = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFor(this, attribute));
            }
        } else {
            activeColor = swatchColor;
        }

        // inactive color is derived from the toolbar theme and the active color
        inactiveColor = activeColor;
        int attribute = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (attribute != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFor(this, attribute), activeColor);
        }

        // Play, pause, previous, next, title and both times take activeColor, and the shuffle and
        // repeat indicators start in inactiveColor until updateShuffleIndicator and
        // updateRepeatIndicator tint them by mode.
        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtTitle = (TextView) findViewById(R.id.track_title);
        if (txtTitle != null) {
            txtTitle.setTextColor(activeColor);
        }

        TextView txtCurrentTime = (TextView) findViewById(R.id.time_current);
        if (txtCurrentTime != null) {
            txtCurrentTime.setTextColor(activeColor);
        }

        ImageView imgPrev = (ImageView) findViewById(R.id.prev);
        if (imgPrev != null) {
            imgPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgNext = (ImageView) findViewById(R.id.next);
        if (imgNext != null) {
            imgNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgShuffle != null) {
            imgShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgRepeat != null) {
            imgRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtTotalTime = (TextView) findViewById(R.id.time_total);
        if (txtTotalTime != null) {
            txtTotalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and the item non-null, that the item is not a live stream, and for TYPE_RINGTONE that
     * the device is a phone; only then does SetRingtoneService receive the item, the playlist
     * folder and the type. Each failed check shows its own long toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // do not set live stream as ringtone
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // cannot change ringtone setting on non-phone device (WiFi only tablet)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG)
                    .show();
        }
    }

    // set total time
    private void setTotalTime(String timeString) {
        // Looks the view up on first use and caches it; nothing happens if the layout has no
        // total-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The playlist index moves even when nothing can be played. Playback starts only if the
     * adapter has an item at the position and the service is known; the item index goes in the
     * TRACK_INDEX extra. If the binding was lost it is requested again, and onServiceConnected
     * refreshes the UI; otherwise the UI is refreshed at once.
     */
    private void playTrack(int position) {
        // start the audio service to play the selected track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // recyclerView is assigned in onCreate, so it is expected to be non-null by the time a
        // track can be chosen.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0; // in case we were previously paused
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the title from
            // getNowPlayingText, whatever statusText says.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // set current time
    private void setCurrentTime(String timeString) {
        // Looks the view up on first use and caches it; stopBlinking and the blinker rely on this
        // cache existing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);

        }
    }

    /**
     * Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    // Service connections
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Steps in order: take the service from the binder, refresh the controls, start blinking
        // if this playlist is paused, reconcile the two playlists, run a pending autoplay or
        // resume, then tint the indicators from the saved modes rather than from either playlist.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // if paused, start progress blinker
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds a non-empty playlist that isSameAs this one,
                    // the activity adopts the service's instance and the adapter shows it; if the
                    // service holds a different non-empty playlist nothing is exchanged; if it
                    // holds none or an empty one it receives the activity's playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack comes from the launch intent and is consumed here with -1, so the
                // requested track starts only once; a pending resume plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            updateShuffleIndicator(getSavedPlaylistMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Called when the audio cache service is connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the cache service to "audio_cache.dat", asks it to load
        // "Audio373541_cache.dat", then starts a new CacheUpdateTask; the task gets its activity
        // field before execute because doInBackground reads it immediately.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;

            // Attempts to load the audio cache file.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio373541_cache.dat");
            // Brings the list's download states in line with the files and the player.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio373541.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing pendingLoader drops any loader tied to the lost connection.
            cacheConnected = false;
            pendingLoader = null;
        }
    };

    /**
     * Moves the seek bar and current time to the service position, then reposts itself on the seek
     * bar one second later while the service reports playing; once playback stops or the seek bar
     * is gone the chain ends. A position of -1 is passed to setProgress, which ProgressBar clamps
     * to 0, and the label reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        Audio373541.this.setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(position);
                        Audio373541.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update again in one second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets a stub playlist that carries only key, id and the saved modes as the manager's current
     * playlist, and sends the four resource array ids so the manager can build the full list and
     * save it afterwards; the refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.najwa.karam.Audio373541.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio373541_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio373541/playlist_841748_532887_373541";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = this.getClass().getName();
        Playlist stubPlaylist = builder.build();
        Audio373541_PlaylistManager.setCurrentPlaylist(stubPlaylist);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373541_track_files);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373541_track_titles);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio373541_track_descriptions);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio373541_track_types);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373541_playlist.json");
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only points it at the new playlist later, then
     * scrolls to the saved "listIndex" (0 when none). A pending autoplay or resume starts only if
     * the service is stopped, or paused on a different playlist, so ongoing playback is not
     * interrupted; either request is consumed even when it does not play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create the adapter for the recycler view
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio373541);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore last scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // autoplay pending, play requested track
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service is playing another playlist, so isStopped and isPaused are
                // both false and nothing plays, yet autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumePending = false;
            } else if (resumePending) {
                // resume pending, play first track
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * This named file holds REPEAT_MODE and PLAYLIST_MODE. The scroll position and player state go
     * to the activity-private file from getPreferences(Context.MODE_PRIVATE).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.najwa.karam.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state and current index in the activity-private preferences; commit
     * writes them synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Gates broadcast handling, seeking, the previous and next buttons and the current-track menu
     * item; it is false while either the service or the playlist is missing.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
            }
        }
        // true if the service is playing this activity's playlist
        return isPlaying;
    }

    /**
     * Below Android M nothing needs granting, so the result is true and the settings screen is
     * never shown.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Or Over
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Only PHONE_TYPE_NONE counts as a non-phone device; a missing TelephonyManager is treated as
     * a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, the progress layout replaces its icon and the pending flag is
     * cleared; without it the flag is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // start once the refresh menu item is available
            refreshAnimating = true;
        }
    }

    /**
     * Looks the seek bar up if it is not cached, then sets progress and time to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The flag is cleared even without a menu item, so a deferred start does not happen after
     * this.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back with getItemId. Track info (group 6) is added only for a
     * non-null item, the ringtone entry (group 1) only on a phone, and notification (2), alarm (3)
     * and share (4) follow their flags; an invalid index or missing playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int contextMenuItem) {
        if (playlist != null && playlist.isValidIndex(contextMenuItem)) {
            AudioItem item = playlist.getItem(contextMenuItem);
            if (item != null) {
                // title is track name
                menu.setHeaderTitle(item.title);
                menu.add(6, contextMenuItem, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                // title is app name
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (isPhoneDevice()) {
                    menu.add(1, contextMenuItem, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, contextMenuItem, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, contextMenuItem, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, contextMenuItem, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        Audio373541.getAnalyticsEventName();

        getActivityTitleForAnalytics();

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio373541_activity_title);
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
        // The parent class names come from the activity_000_classes string array.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen; the result code is not used and the
     * permission is checked again with canWriteSettings. If granted and a request is pending, the
     * storage step runs next; otherwise the pending pair is cleared. The base class receives every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageForRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // resume paused track
                if (audioService != null) {
                    // The service gets this activity's playlist and start position 0, then the
                    // play action with the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist); // handle case where we
                    // stopped track
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio373541.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // previous media button
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // next media button
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Same split as previous: the service advances when it plays this playlist,
                    // otherwise the local index advances with reason MANUAL and the list is
                    // redrawn.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle
                Playlist.PlayOrder order = getSavedPlaylistMode();
                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle repeat mode
                Playlist.RepeatMode mode = getSavedRepeatMode();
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

    /**
     * The item id is the track index and the group id selects the action; an id of -1 and any
     * unknown group go to the base class. Each group handled in the switch ends in true, either by
     * an early return or through the return after the switch, even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextMenuItem = item.getItemId();
        if (contextMenuItem != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    // track info
                    if (playlist != null) {
                        // Storing the item and showing dialog 3 is all that happens here;
                        // onPrepareDialog starts the matching fetch task.
                        AudioItem trackItem = playlist.getItem(contextMenuItem);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Setting a sound takes up to two steps: the write-settings permission
                        // first when it is missing, via the settings screen, then the storage
                        // permission, after which setAsRingtone runs. Groups 2 and 3 follow the
                        // same path with their own codes.
                        if (canWriteSettings()) {
                            requestStorageForRingtone(1, contextMenuItem);
                        } else {
                            requestWriteSettingsPermission(1, contextMenuItem);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(2, contextMenuItem);
                        } else {
                            requestWriteSettingsPermission(2, contextMenuItem);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForRingtone(3, contextMenuItem);
                        } else {
                            requestWriteSettingsPermission(3, contextMenuItem);
                        }
                        return true;
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        AudioItem shareItem = null;
                        Intent intent = null;
                        if (playlist != null) {
                            shareItem = playlist.getItem(contextMenuItem);
                            // A null item shows an error toast and no share intent is started.
                            if (shareItem != null) {
                                // share playlist item
                                String currentlyListening = describeItem(shareItem);
                                if (currentlyListening.length() == 0) {
                                    String appName = AppResources.getAppName(this, appNameId);
                                    currentlyListening = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, currentlyListening);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 11: {
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuItem);
                        // item can be downloaded but not streamed
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Both pending intents take new request codes from RequestCodes.next,
                            // so neither matches an existing PendingIntent for the same service
                            // and replaces its extras. The play intent names the track index,
                            // playlist id, manager prefix and title, and carries a second pending
                            // intent that loads the saved playlist file.
                            final int playRequestCode = RequestCodes.next();
                            String itemTitle = audioItem.title;

                            // create play intent
                            Intent returnIntent = new Intent("com.dev.app.najwa.karam.audio.action.PLAY", null, this,
                                    AudioService.class);
                            returnIntent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", contextMenuItem);
                            returnIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                returnIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_ID", playlist.id);
                            }
                            returnIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio373541_PlaylistManager.getPackagePrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                returnIntent.putExtra("com.dev.app.najwa.karam.extra.TITLE", itemTitle);
                            }

                            // create load playlist intent
                            Intent loadIntent = Audio373541_PlaylistManager.createLoadIntent(this,
                                    "Audio373541_playlist.json");
                            // The load intent travels inside the play intent as a PendingIntent,
                            // so whoever fires the play intent can also have the playlist loaded.
                            returnIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // wrap play intent in a pending intent
                            PendingIntent playIntent = PendingIntent.getService(this, playRequestCode,
                                    returnIntent, 0);
                            // Only items that are downloadable and not live streams get here.
                            if (playIntent != null) {
                                // cache file and play
                                if (cacheService != null) {
                                    // With a bound cache service the download is requested
                                    // directly with the play intent; otherwise the same request
                                    // goes out as a DOWNLOAD intent with AUTOPLAY true.
                                    cacheService.download(audioItem.url, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                Audio373541.getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // If no play pending intent could be made, a toast reports it and the
                            // menu event still counts as handled.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuItem);
                        // Plain download uses the same rules as download-and-play but carries no
                        // play intent and sets AUTOPLAY false when sent by intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel download
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one nothing is sent and
                        // the switch falls through to return true.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(contextMenuItem);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    playTrack(contextMenuItem);
                    Audio373541.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act only on the track the service is currently on
                        // within this playlist; the start position and auto-start setting are
                        // reset before the intent is sent.
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(contextMenuItem)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    // stop
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(contextMenuItem)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 18: {
                    // reset playback position
                    if (audioService != null && playlist != null) {
                        // The playing track is rewound in the service and its cached progress
                        // cleared; any other track only has its cached progress cleared, which
                        // needs the cache service. The list is redrawn so the progress shown for
                        // the row updates.
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean reset = false;
                        if (playingPlaylist && playlist.isCurrentIndex(contextMenuItem)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(contextMenuItem), 0);
                            }
                            reset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(contextMenuItem), 0);
                                reset = true;
                            }
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // delete downloaded file
                    if (playlist != null) {
                        // With the cache service bound the file is deleted directly; otherwise a
                        // DELETE intent names the URL.
                        AudioItem audioItem = playlist.getItem(contextMenuItem);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Steps in order: base setup, inflate the control bar, attach click listeners, set up the
     * list, restore saved state, decide how the playlist is obtained, then route volume keys to
     * music, load the content ad, record rotation and apply theme colours. The services are bound
     * later in onStart, so any autoplay set here waits for onServiceConnected or refreshTrackList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Audio373541_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own root id. onToolbarSwatchReady
            // later looks up R.id.music_controls as a LinearLayout after the stub has been
            // replaced.
            stub.setInflatedId(View.NO_ID);
            // inflate music controls
            View controlPanel = stub.inflate();
            if (controlPanel == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }
        // initialize UI components
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppResources.getAppNameId(this);
        }
        boolean showProgressDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the string used in onSaveInstanceState exactly for
            // the failed URL to survive recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showProgressDialog = true;
            }
            // restore track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title before the services connect keeps the previous text visible
                // until refreshPlaybackUi replaces it.
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means no track was requested by the launching intent.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }
        resumePending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built at once from the resource arrays; when the manager is busy, its
        // broadcast will deliver the playlist instead.
        if (!Audio373541_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio373541_track_types,
                    R.array.Audio373541_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // start loading playlist
                long maxAge = 0;
                if (!showingTrackInfo && !showProgressDialog) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms; the age stays 0 when a track info
                    // dialog or fetch was restored.
                    maxAge = 24 * 60 * 60 * 1000L; // 24 hours
                }

                loadPlaylist(maxAge);
            } else {
                // create default playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio373541/playlist_841748_532887_373541";
                builder = builder.withResources(this,
                        R.array.Audio373541_track_files, R.array.Audio373541_track_titles,
                        R.array.Audio373541_track_descriptions, R.array.Audio373541_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playOrder = getSavedPlaylistMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                // The list fills immediately from the built playlist; with no service bound yet,
                // autoplay is left to onServiceConnected.
                refreshTrackList();
            }
        } else {
            // Playlist manager service is loading or expanding playlist.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the saved values
                // restored above are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio373541_track_types, R.array.Audio373541_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio373541_PlaylistManager.isExpanding(this)) {
                // we're expanding so animate the refresh action
                startRefreshAnimation();
            }
        }
        // Control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 if no display is returned.
            displayRotation = display.getRotation();
        }
        // -1 means no swatch colour, so the controls take their colours from the toolbar theme
        // until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // called the first time a dialog with this id is shown
        switch (id) {

            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so later prepares and
                                // saved state treat the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                // display generic message until we get track info
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel track info fetch
                        if (pendingInfoTask != null) {
                            // cancel async task
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return (dialog);
            }
            default: {
                return (super.onCreateDialog(id));
            }
        }
    }

    /**
     * Share is shown as an action with its icon when enabled and removed otherwise; the refresh
     * item is kept only when needRefresh is set, and an animation requested earlier starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh); // menu displays refresh if
            // needRefresh == true
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancelling the info task stops a callback into a finished activity, and nulling audioService
     * makes later callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            // cancel async task
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();

    }

    /**
     * Items that set handled return true; the shuffle items leave handled false, so after changing
     * the mode they also reach the base class and its result is returned. Repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolling needs this playlist to be playing in a non-stopped service and a valid
                // current index; otherwise a toast says there is no current track.
                if (isPlayingPlaylist() && !audioService.isStopped()
                        && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
                setShuffleMode(order, null); // no toast
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(order, null); // no toast
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null); // no toast
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null); // no toast
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null); // no toast
                    handled = true;
                }
                break;
            }
            // The share text prefers the service's now-playing text unless it is empty or
            // no_track, with the item URL appended when shareable; without a service track the
            // playlist's current item is described, and the app name is the last fallback.
            case R.id.share: {
                String currentlyListening = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        currentlyListening = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            if (currentlyListening.length() > 0) {
                                currentlyListening += " ";
                            }
                            currentlyListening += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // playlist item is currently set
                    AudioItem shareItem = playlist.getCurrentItem();
                    currentlyListening = describeItem(shareItem);
                }
                if (currentlyListening.length() == 0) {
                    String appName = AppResources.getAppName(this, appNameId);
                    currentlyListening = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentlyListening);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved before expanding so the new list can return to it in
            // refreshTrackList.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                Audio373541.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            // handle popup menu and other standard menu items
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
        // Saving here keeps the scroll row and current track even if the activity is not resumed
        // again.
        savePosition();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        // updates dynamic content on Dialog before it is displayed
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // Track Info
                // Each optional section, with its heading and divider, is shown only when its text
                // is non-empty and hidden otherwise; an empty title becomes track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView txtTrackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txtTrackTitle != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        txtTrackTitle.setText(title);
                    }

                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView txtArtistTitle = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (txtArtistTitle != null) {
                            txtArtistTitle.setText(trackInfoArtist);
                            txtArtistTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (txtArtistTitle != null) {
                            txtArtistTitle.setVisibility(View.GONE);
                        }
                    }

                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView txtAlbumTitle = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (txtAlbumTitle != null) {
                            txtAlbumTitle.setText(trackInfoAlbum);
                            txtAlbumTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (txtAlbumTitle != null) {
                            txtAlbumTitle.setVisibility(View.GONE);
                        }
                    }

                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView txtYearTitle = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (txtYearTitle != null) {
                            txtYearTitle.setText(trackInfoYear);
                            txtYearTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (txtYearTitle != null) {
                            txtYearTitle.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView txtShoutcastTitle = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (txtShoutcastTitle != null) {
                            txtShoutcastTitle.setText(trackInfoShoutcast);
                            txtShoutcastTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (txtShoutcastTitle != null) {
                            txtShoutcastTitle.setVisibility(View.GONE);
                        }
                    }

                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView txtDescriptionTitle = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (txtDescriptionTitle != null) {
                            txtDescriptionTitle.setText(trackInfoDescription);
                            txtDescriptionTitle.setVisibility(View.VISIBLE);

                            // restore scroll position upon rotation
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll lets it run after the description text has
                                // been laid out, so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (txtDescriptionTitle != null) {
                            txtDescriptionTitle.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Track Info progress
                if (pendingItem != null) {
                    // Live streams fetch stream metadata, assets are read through an asset file
                    // descriptor, and any other item is read as a stream by URL.
                    if (pendingItem.source.isLive()) {
                        // shoutcast stream
                        String url = pendingItem.url;
                        // A URL that failed before skips the network and shows the dialog with
                        // ShoutcastInfo.empty(), which showTrackInfo treats as no metadata and
                        // shows the title only.
                        if (shouldFetchHtml(url)) {
                            final AudioItem item = pendingItem;

                            pendingItem = item; // keep item so the fetch is retried if the dialog is shown again
                            MetadataFetchTask.LoadCallback listener = new Audio373541_ShoutcastInfoCallback(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingInfoTask = task;
                            task.execute(url);
                        } else {
                            // last fetch for this URL failed
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // local asset or stream file

                        final AudioItem item = pendingItem;
                        pendingItem = item; // keep item so the fetch is retried if the dialog is shown again
                        TrackInfoCallback listener = new Audio373541_TrackInfoResult(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingInfoTask = task;
                            try {
                                String assetFile = item.url;
                                // Example: folder "music" and file "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens the file name as given.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFile);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and Audio373541_ItemInfoDisplay is posted with the item so the
                                // UI can respond.
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio373541_ItemInfoDisplay(this, item));
                                }
                            }
                        } else {
                            // stream
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // nothing to fetch, close the progress dialog
                    if (handler != null) {
                        // Without a pending item, for example after a cancel, the posted failure
                        // runnable closes the progress dialog.
                        handler.post(new Audio373541_TrackInfoFailure(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu items are checked from the saved modes each time the menu is prepared, so
        // they match changes made through the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlayOrder order = getSavedPlaylistMode();
                MenuItem modeItem;
                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                    modeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // OFF and any mode other than ONE_TRACK or ALL_TRACKS check repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1, 2 and 3 set the pending track as ringtone, notification or alarm only when the
        // first result is a grant; other codes go to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // call super for other request codes
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared after every result, granted or not, and for unrelated
        // request codes too.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: EXPANDED expands again, SAVED
        // reloads the saved file with a one-day age of 86,400,000 ms, and any other status leaves
        // the playlist as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio373541_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                // load previously expanded playlist
                long maxAge = 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(maxAge);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here mirror the keys read in onCreate; a rename on one side only loses that
        // value on recreation.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is captured only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start, binds the cache service, registers the three
     * local receivers and refreshes the controls. With no service connected yet refreshPlaybackUi
     * shows the disabled no_track state, which onServiceConnected replaces.
     */
    @Override
    protected void onStart() {
        // Called when becoming visible
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dev.app.najwa.karam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
            Intent cacheIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // bindService returns whether the bind was accepted, so cacheConnected can be true
            // before onServiceConnected has provided cacheService.
            cacheConnected = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.najwa.karam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache check task, unbinds both services, unregisters all receivers and drops cached views;
     * onStart reverses each step.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio373541_PlaylistManager
                .isSavingOrExpanding(Audio373541.this)) {
            // only save if the playlist is not being saved or expanded at the moment
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding when only bindRequested is set also releases a bind that never connected, and
        // clearing both flags lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int mutedTextColor) {
        // -1 means no swatch; otherwise the control bar background takes textColor, and the muted
        // colour becomes the active control colour in applyToolbarTheme.
        if (textColor != -1) {
            accentColor = textColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }
        applyToolbarTheme(mutedTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // (no implementation needed)
    }

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's record for each track with the files on disk and with the
     * player, on a background thread, and returns whether any record changed. With a service it
     * also starts queued auto-downloads and corrects playing marks; without a service it only
     * checks files. The activity field must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
        Audio373541 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean isUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // A placeholder item stands in when the service plays another playlist, so
                        // it is compared with each track in place of a current item.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // update cache status of each track
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUri);
                                // A track flagged downloaded loses the flag when its file is
                                // missing or caching is disabled, since in both cases fileExists
                                // stays false.
                                if (cacheItem.downloaded) {
                                    // item is marked downloaded, check the file is still there
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.cacheService
                                                        .getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        // downloaded file no longer exists
                                        activity.cacheService.setCached(sourceUri, false);
                                        isUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if downloaded file wasn't deleted
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.cacheService
                                                        .getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    // A record in state DOWNLOADED without the downloaded flag
                                    // gets the flag back when its file exists and drops to NONE
                                    // when it does not; either way the list needs redrawing.
                                    if (fileExists) {
                                        // reset download flag if file exists
                                        activity.cacheService.setCached(sourceUri, true);
                                    } else {
                                        // if file doesn't exist, set state to none
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    isUpdated = true;
                                }
                                // auto download
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is on
                                // and the track is downloadable and not live.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    // start download of queued items that are not live streams
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // item is marked as playing
                                    if (!playingPlaylist || !isCurrentItem) {
                                        // playback stopped, reset state
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        // A PLAYING or STREAMING mark on any track that is not the
                                        // service's current track in this playlist is reset to
                                        // STOPPED.
                                        isUpdated = true;
                                    }
                                }
                            }

                            // update currently playing item no matter what its saved cache status may be
                            if (playingPlaylist && isCurrentItem) {
                                // The current track is marked STREAMING, PLAYING or PAUSED from
                                // the live player state, overriding whatever the record held; a
                                // stopped player leaves the mark unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    isUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    isUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no downloads start and no
                    // playing marks change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // update cache status of each track
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.url;
                            if (activity.cacheService.isTracked(sourceUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(sourceUri);
                                if (cacheItem.downloaded) {
                                    // item is marked downloaded, check the file is still there
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.cacheService
                                                        .getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        // downloaded file no longer exists
                                        activity.cacheService.setCached(sourceUri, false);
                                        isUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if downloaded file wasn't deleted
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.cacheService
                                                        .getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        // reset download flag if file exists
                                        activity.cacheService.setCached(sourceUri, true);
                                    } else {
                                        // if file doesn't exist, set state to none
                                        activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    isUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(isUpdated);
        }

        @Override
        protected void onCancelled() {
            // do nothing (e.g. activity may have been destroyed before thread exits)
        }

        @Override
        protected void onPostExecute(Boolean isUpdated) {
            // refresh the list if any cache status changed
            if ((!isCancelled()) && isUpdated && activity.recyclerView != null) {
                // Redrawing only after a change that was not cancelled avoids touching a list the
                // activity has already left.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheUpdateTask cacheUpdateTask;

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with the
     * saved modes, merge it into the service and refresh the list; a load also saves it and
     * refreshes the controls, and an expansion stops the refresh animation. PLAYLIST_NOT_LOADED
     * starts an expansion, and an error stops the animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded from disk

                // true if the service plays no playlist or the current one
                boolean playerPlaylistPreMerge = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // keep the saved repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playlistMode = getSavedPlaylistMode();

                // The service check above runs before playlist is replaced, so it compares the
                // service with the old activity playlist.
                Playlist newPlaylist = Audio373541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;

                    // transfer loaded playlist to the player
                    mergeServicePlaylist(playlist);
                    // populate playlistAdapter before we call autoplay
                    refreshTrackList();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // persist merged playlist
                    savePlaylist();

                    // The service is pointed at the new playlist only if it held none or the old
                    // one, leaving a different playlist in the service alone.
                    if (playerPlaylistPreMerge) {
                        // update player playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // if paused, start progress blinker
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // playlist not loaded from disk
                expandPlaylist();
            } else if ("com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // true if the service plays no playlist or the current one
                boolean playerPlaylistPreMerge = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // keep the saved repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playlistMode = getSavedPlaylistMode();

                Playlist newPlaylist = Audio373541_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;

                    // transfer expanded playlist to the player
                    mergeServicePlaylist(playlist);
                    // populate playlistAdapter before we call autoplay
                    refreshTrackList();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playerPlaylistPreMerge) {
                        // update player playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager has no playlist to hand over, so the animation
                // cannot keep running.
                stopRefreshAnimation();
            } else if ("com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // playlist saved to disk
            } else if ("com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.ERROR".equals(action)) {
                // error
                String statusString = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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
     * Track requested by the launching intent; -1 means none, and onServiceConnected or
     * refreshTrackList resets it to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Always looks the seek bar up again since onStop clears it. When the service plays this
     * playlist, it sets range, position, times and title from the service, starts the progress
     * runnable while playing, and attaches a listener that seeks; otherwise it disables the bar
     * and shows zeros and no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // get progress for current track and update every second
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rebuilt when the title view is not cached, nothing has been
                    // shown yet, or no_track is showing, so an error text or a blank stopped title
                    // is not overwritten here.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    // getPosition and getDuration return -1 when unknown. Both are then
                    // shown as "0:00" with progress 0.
                    int position = audioService.getPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        // position unknown, set progress to zero
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    int totalDuration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // Each call posts one more progress run one second later while the service
                        // is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                       boolean fromUser) {
                        // update seek position and elapsed time
                        if (fromUser && audioService != null) {
                            // Dragging while another playlist plays only moves the time label; the
                            // service is not asked to seek.
                            if (isPlayingPlaylist()) {
                                // service is playing this playlist so we can seek
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTime(timeString);
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seek) {
                        // Do nothing.
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This branch also runs when the service is not yet connected, and stopBlinking
                // keeps the time label visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // may need to repaint track
                    // titles
                }
            }
        }
    }

    /**
     * The playlist itself travels through the manager's static current playlist; the intent
     * carries only the file name, so setCurrentPlaylist must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.najwa.karam.Audio373541.PlaylistManager.action.SAVE",
                null, this, Audio373541_PlaylistManager.class);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373541_playlist.json");
        Audio373541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hand a new playlist to the service, keeping the current track if the service plays the same playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist first, so isEqualTo compares against the new
        // playlist. A service playlist that is neither equal nor isSameAs the new one is left
        // untouched; otherwise the current track is kept by index when that index still names the
        // service's current item, or found in the new playlist by item and then by URL, and the
        // new playlist takes the service's playback state. Example: index -1 and the current item
        // at position 5 of the new playlist sets index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTrackTitle(String description) {
        // statusText is stored before any view exists, so onCreate and later comparisons with
        // no_track still see the latest title.
        statusText = description; // may not have created titleView yet
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }

    /**
     * Acts only once the current-time view has been cached; the view is forced visible so stopping
     * mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
