/*
 * Shows an audio playlist, plays it through a bound AudioService and tracks downloads through a
 * bound AudioCacheService, and mirrors playback in transport buttons, a seek bar, time labels and
 * the list rows. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded and expanded by Audio373547_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop releases them. onServiceConnected reconciles the activity's playlist with
 * the service's copy and runs any pending autoplay. Repeat and shuffle modes persist in shared
 * preferences, and a per-track context menu drives track info dialogs, ringtone setting behind
 * permission checks, sharing and cache actions.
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
 * The adapter calls back into this activity through onItemClick and onCreateItemContextMenu, and
 * the transport buttons use onClick, so one instance handles every user action on the list and the
 * controls.
 */
public class Audio373547 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the showDialog/onCreateDialog/onPrepareDialog trio: GETTING is the progress
     * dialog shown while info is fetched, and SHOWING displays the filled-in trackInfo* fields
     * once a fetch finishes.
     */
    static final int TRACK_INFO_SHOWING_DIALOG_ID = 2;
    static final int TRACK_INFO_GETTING_DIALOG_ID = 3;

    private static boolean debugEnabled = true;
    /**
     * Static, so all instances of this activity share one checker; isParentReachable asks it on
     * every call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(com.dev.app.najwa.karam.R.string.Audio373547_activity_title); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(com.dev.app.najwa.karam.R.array.activity_000_classes); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this,  "material"); }

    /**
     * Background color taken from onToolbarSwatchReady and applied to the music controls layout.
     */
    private int swatchColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays it. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists, which are the only ones that expandPlaylist can rebuild.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are known
     * (refreshList or onServiceConnected), and the flag is then cleared so this happens once.
     */
    private boolean autoPlayPending;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several handlers
     * compare it with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * Hold a sound request (code 1 ringtone, 2 notification, 3 alarm) and its track index while
     * permission dialogs are open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private TextView currentTimeView, totalTimeView;
    /**
     * Blink phase for the current time label while paused; flipped on every BlinkTimer tick.
     */
    private boolean timeVisible = false;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * serviceBound turns true only in the audio connection callback. cacheBound is first set from
     * bindService's return value and again when the cache connection arrives.
     */
    private boolean serviceBound = false, cacheBound;
    /**
     * Set as soon as bindService is called, so onStart and playTrackAt do not bind a second time
     * while the connection callback is still outstanding.
     */
    private boolean bindRequested = false;
    /**
     * Track index requested through the launching intent's AutoPlayTrack extra; -1 means none. It
     * is consumed once, by whichever of refreshList or onServiceConnected sees a ready service
     * first.
     */
    private int autoPlayTrack = -1;
    /**
     * Gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true, shareOptionEnabled = true;
    /**
     * Resolved lazily on first onCreate; used for the fallback share text.
     */
    int appNameId = -1;
    /**
     * Both start with the same value; applyThemeColors replaces them from the toolbar theme, and
     * the mode indicators use them to show on (active) versus off (inactive).
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, captured in onSaveInstanceState and restored by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is shown; cleared by its OK button or cancel. Together with the
     * trackInfo* strings it lets the dialog be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. Non-null means a fetch is in flight; it is parcelled in
     * onSaveInstanceState and, when restored, counts as showing track info at startup.
     */
    AudioItem trackInfoItem;
    /**
     * Declared volatile, so a write on one thread is visible to reads on another. A live stream
     * whose url equals this value skips the metadata fetch in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private Toast toast = null;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheManager cacheManager;
    /**
     * Created when the activity is constructed, so Runnables posted to it run on that thread's
     * looper; showTrackInfo uses it to do dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Cache reconciliation task started each time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask playlistSyncTask;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Audio service binding. On connect it caches the service, refreshes the controls, and then
     * makes the activity and the service agree on a single playlist before handling autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the reference held by the ServiceBinder; the get()
            // result may be null, which is why the steps below test audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            isProgressSyncEnabled();
            // A paused service that holds this same playlist gets the blinking time label straight
            // away, matching what the Paused broadcast would have done.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Reconciliation cases: the service holds a non-empty copy of the same playlist,
                // so this activity adopts that instance and index and state are shared; the
                // service holds nothing or an empty list, so it receives this playlist; or it
                // holds a different non-empty playlist, which is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Reuse the service's copy of the same playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // isCacheSyncEnabled always returns false, so auto-start is switched off
                        // here.
                        audioService.setAutoStart(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // An explicit track from the intent wins over the generic pending autoplay. Both
                // are cleared after use, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is reset; onStart and playTrackAt test serviceBound before binding again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service binding. On connect it points the service at its cache files and starts a
     * CacheSyncTask to reconcile list row states with the files on disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection: the service instance is read through
            // the ServiceBinder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio373547_cache.dat");
            isCacheSyncEnabled();
            // A fresh task per connection, because an AsyncTask can execute only once; the task
            // reads the activity's fields through the activity reference.
            playlistSyncTask = new CacheSyncTask();
            playlistSyncTask.activity = Audio373547.this;
            playlistSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cached manager reference is dropped together with the binding flag.
            cacheBound = false;
            cacheManager = null;
            isCacheSyncEnabled();
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time when timeVisible is true and hides it otherwise, then
            // flips the flag, so the view alternates on every tick. stopTimeBlink leaves it
            // visible.
            if (currentTimeView != null) {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Seek bar refresher: each run reads the service position and, while the service is playing,
     * posts itself again 1000 ms later, so the loop ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    // getPosition returns -1 when no track is loaded; the label then shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(getFormattedTime(position));
                    } else {
                        // The service is no longer playing a track.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Run the progress updater again for the next second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    // Returning here skips the tail below, which is reached only when the seek bar
                    // reference is null, for example after onStop has cleared it; the loop then
                    // stops rescheduling.
                    return;
                }
                isProgressSyncEnabled();
            }
        }
    };

    @Override
    protected void setContentView() { setContentView(com.dev.app.najwa.karam.R.layout.audio_main); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: inflate the controls and wire the buttons, build the list, restore saved
        // state, then obtain the playlist (from resources or via the playlist manager), and
        // finally ads, rotation and colors.
        super.onCreate(savedInstanceState);

        Intent intent;
        // Needed before onStart, which registers all receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingTrackInfoAtStartup;

        //
        // Set the titlebar title
        //
        setToolbarTitle(com.dev.app.najwa.karam.R.string.Audio373547_activity_title);

        //
        // Inflate music controls into the placeholder
        //
        ViewStub stub = (ViewStub) findViewById(com.dev.app.najwa.karam.R.id.music_controls);
        // The controls are inflated into the stub only once; if inflation yields nothing, the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(com.dev.app.najwa.karam.R.layout.music_controls);
            // The inflated layout keeps its own root id instead of receiving one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        //
        // Get references to the play and pause buttons, and set the click handlers
        //
        if (playButton == null) playButton = (ImageButton) findViewById(com.dev.app.najwa.karam.R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.dev.app.najwa.karam.R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(com.dev.app.najwa.karam.R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(com.dev.app.najwa.karam.R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(com.dev.app.najwa.karam.R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(com.dev.app.najwa.karam.R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain this RecyclerView: several methods later call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView)findViewById(com.dev.app.najwa.karam.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        //
        // Get a layout
        //
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId starts at -1, so the lookup runs only once per instance.
        if (appNameId == -1) {
            appNameId = AppResources.getAppNameId(this);
        }

        // Restore the track info dialog state, the status text and the menu flags saved by
        // onSaveInstanceState; the keys must match the ones written there.
        if (savedInstanceState != null) {
            showingTrackInfoAtStartup = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfoAtStartup;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still in progress counts as showing track info, so the playlist
            // load below is asked for a max age of 0 instead of the usual value.
            if (trackInfoItem != null)
                showingTrackInfoAtStartup = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last known title back in the view before the service connects.
            if (this.statusText != null)
                setTrackTitle(this.statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoAtStartup = false;
        }

        intent = getIntent();
        if (intent != null) {
            // An absent extra leaves -1, so no autoplay happens.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;

        // When the manager is already loading, a fresh load is not started here; the running job's
        // broadcast is handled later by PlaylistManagerReceiver.
        if (!Audio373547_PlaylistManager.isLoading(this)) {
            // See if we should expand the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    com.dev.app.najwa.karam.R.array.Audio373547_track_types, com.dev.app.najwa.karam.R.array.Audio373547_track_files);
            // Expandable playlists come from the manager service asynchronously, so playlist stays
            // null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
            if (playlistExpandable) {
                needRefreshAction = true;

                //
                // Load the last expanded playlist
                //
                long maxAgeMsecs;
                if (!this.showingTrackInfo && !showingTrackInfoAtStartup)
                    maxAgeMsecs = 86400000L; // refresh every day
                else
                    maxAgeMsecs = 0L;

                // The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, in which case
                // the receiver starts expandPlaylist.
                loadPlaylist(maxAgeMsecs);

            } else {

                // Build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Keep this key equal to the one in expandPlaylist, so both ways of
                // building the playlist use the same key.
                builder.key = "Audio373547/playlist_841748_532887_373547";
                // Parallel resource arrays give files, titles, descriptions and types; the modes
                // come from saved preferences, so a restart keeps the user's shuffle and repeat
                // choices.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                                com.dev.app.najwa.karam.R.array.Audio373547_track_files,
                                com.dev.app.najwa.karam.R.array.Audio373547_track_titles,
                                com.dev.app.najwa.karam.R.array.Audio373547_track_descriptions,
                                com.dev.app.najwa.karam.R.array.Audio373547_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The activity's class name is stored as the playlist id, and case 11 of
                // onContextItemSelected passes it on to the service as the playlist id extra.
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                // Creates the adapter on first use and restores the saved scroll position.
                refreshList();
            }

        } else {
            // Only a fresh start recomputes these flags; a recreated instance keeps the values
            // restored from the bundle above.
            if (savedInstanceState == null) {
                // See if we should expand the playlist
                this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.dev.app.najwa.karam.R.array.Audio373547_track_types, com.dev.app.najwa.karam.R.array.Audio373547_track_files);
            }

            // An expansion already in progress gets its spinner back; showRefreshProgress defers
            // it when the menu does not exist yet.
            if (Audio373547_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // This tells Android that when you press the hardware volume button
        // when in your app, it's media volume that you're changing instead
        // of ringer, music, alarm, or some other volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Load ads
        //
        LinearLayout layout = (LinearLayout) findViewById(com.dev.app.najwa.karam.R.id.contentAdLayout);
        // The same content ad load is repeated by onDelayedAdLoad.
        AdManager.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The display may be null, in which case displayRotation keeps -1.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the colors from the toolbar theme instead of a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Overridden with an empty body that does not call super.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Lowercases the type and appends a suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * These four helpers return constants. For example, onServiceConnected passes
     * isCacheSyncEnabled() to setAutoStart, which therefore always receives false.
     */
    private static boolean isPlayerUiSyncEnabled() {
        return true;
    }

    private static boolean isProgressSyncEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Saves the list position and the playlist's playback state and current index into the
     * activity-private preferences; refreshList reads listIndex back to restore the scroll. It
     * runs in onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        int firstIndex;

        if (layoutManager == null)
            return;

        // NO_POSITION (nothing fully visible, such as an empty list) is stored as 0 so the restore
        // scrolls to the top.
        firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstIndex == RecyclerView.NO_POSITION)
            firstIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values exist before the activity can be
                // stopped.
                editor.commit();
            }
        }
    }

    /**
     * If the refresh item exists, its action view becomes a progress layout at once. Otherwise
     * startProgressWhenReady is set to true so onCreateOptionsMenu can show the spinner once the
     * item is created.
     */
    private void showRefreshProgress() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.dev.app.najwa.karam.R.layout.refresh_progress);
            needProgress = false;
        }
        startProgressWhenReady = needProgress;
    }

    /**
     * Also clears the deferred request, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then restores scroll and honors any pending autoplay when the service
     * is ready.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, com.dev.app.najwa.karam.R.layout.audio_list_row_audio373547));

        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // Restore the scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The saved index comes from savePlaybackState; 0 when nothing was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a bound service the autoplay flags are kept for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSamePlaylist). A stopped service always gets the requested track, a paused
                // one only when it holds a different playlist, and a playing service is left
                // alone. autoPlayTrack is cleared either way, so the request is used once.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;

            } else {
                // With neither request pending nothing else is done; the flag stays false.
                if (!autoPlayPending)
                    return;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same precedence as above: play the first track when the service is stopped, or
                // when it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAgeMsecs is passed through as
     * an extra for the manager to apply.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.dev.app.najwa.karam.Audio373547.PlaylistManager.action.LOAD", null, this,
                Audio373547_PlaylistManager.class);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373547_playlist.json");
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * Registered in onStart for the set-ringtone success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.najwa.karam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Reacts to the playlist manager's results. Loaded and expanded playlists replace the current
     * one with the saved modes reapplied, are reconciled with the service, and then refresh the
     * list and the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorStatus;
            String action = intent.getAction();

            if ("com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playNow = true;
                // Precedence makes this: no service, or a service holding some other non-null
                // playlist, means false. For example, a service with no playlist yet gives true,
                // so the new playlist is handed over below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    playNow = false;

                // Read the saved modes before the loaded playlist replaces the current one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                // The manager shares its result through this static slot instead of the broadcast
                // intent.
                Playlist loadedPlaylist = Audio373547_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Re-apply the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // Runs before refreshList so the service's current track is already set on the
                    // new playlist when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Writes the loaded playlist back through the manager, which also leaves it in
                    // the manager's shared slot.
                    savePlaylist();

                    // playNow is true only when audioService is non-null, so the dereference here
                    // is guarded.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlayerUiSyncEnabled();
                    // Make sure the UI matches the service state.
                    updatePlayerUi();
                    isProgressSyncEnabled();

                    // Restarts the paused-time blink, because the playlist instance changed under
                    // a paused service.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                    isCacheSyncEnabled();
                }

            } else if ("com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();

            } else if ("com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED: hand over only when no other playlist is held
                // by the service.
                boolean playNow = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    playNow = false;

                // Read the saved modes before the expanded playlist replaces the current one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist loadedPlaylist = Audio373547_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Re-apply the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Unlike the loaded case there is no save here, because expandPlaylist asked
                    // the manager to save after expanding.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }

                // Runs even when no playlist was produced, so the spinner never stays up.
                hideRefreshProgress();

            } else if ("com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be the name of a PlaylistStatus constant; Enum.valueOf throws
                // IllegalArgumentException for any other string. Only expansion errors change the
                // UI, by removing the spinner.
                errorStatus = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Mirrors playback broadcasts into the controls, but only while the service is playing this
     * activity's playlist, so another playlist's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageText;
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dev.app.najwa.karam.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.najwa.karam.extra.STATE");
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is loading: show its title, switch to the pause button, and
                    // reset the position to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // An existing no_track message is left as it is; any other title is
                        // blanked when playback stops.
                        if (statusText != null &&
                                !statusText.equals(getString(com.dev.app.najwa.karam.R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Refreshes duration, position and title from the service, which also restarts
                    // the progress updater.
                    case Playing:
                        isPlayerUiSyncEnabled();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED".equals(action)) {
                // Update current position display and slider
                if (seekBar != null) {
                    // Missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.dev.app.najwa.karam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(getFormattedTime(seekPosition));
                } else {
                    isProgressSyncEnabled();
                }

            } else if ("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.dev.app.najwa.karam.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. Non-empty text is blanked when the service is
                // stopped and the status shows something other than no_track, so a stopped player
                // does not keep a stale title.
                if (nowPlayingText == null  || nowPlayingText.length() == 0)
                    nowPlayingText = getString(com.dev.app.najwa.karam.R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                (statusText != null && !statusText.equals(getString(com.dev.app.najwa.karam.R.string.no_track))))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);

            } else if ("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dev.app.najwa.karam.broadcast.ERROR".equals(action)) {
                // Error messages replace the title only when present.
                messageText = intent.getStringExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE");
                if (messageText != null)
                    setTrackTitle(messageText);
            }
        }
    }

    /**
     * Seeds the manager's shared slot with a playlist built from the key and the saved modes but
     * without resource arrays, then asks the manager to fill it from the arrays and save the
     * result. Completion arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Tell the PlaylistManager service to expand the playlist.
        Intent intent = new Intent("com.dev.app.najwa.karam.Audio373547.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio373547_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio373547/playlist_841748_532887_373547";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio373547_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID",
                com.dev.app.najwa.karam.R.array.Audio373547_track_files);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID",
                com.dev.app.najwa.karam.R.array.Audio373547_track_titles);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.dev.app.najwa.karam.R.array.Audio373547_track_descriptions);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.dev.app.najwa.karam.R.array.Audio373547_track_types);

        /* Save the playlist after expanding */
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373547_playlist.json");
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner, or defers it when the menu isn't built yet.
        showRefreshProgress();
    }

    /**
     * Makes a newly loaded playlist agree with what the service is playing (current track and
     * playback state), then hands it to the service. If the service plays a different playlist,
     * nothing is changed or handed over.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the isEqualTo test below.
                Playlist.prepareComparison();

                // The lookup is skipped when the service's playlist is equal to the one already
                // shown; when it differs and isn't the same playlist as the loaded one, the method
                // returns early and leaves the service alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    // First try the track index.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Example: the service is on index 3, but in the
                    // loaded list that item now sits at 5; areSame fails, indexOf finds 5, and the
                    // highlight moves there.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Search for the current item by object and then by url.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Searching by object first and then by url covers a reload that
                            // produced new item objects with the same addresses.
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOf(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }

                    // Set the current track so it is highlighted in the UI.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Make sure the playback state matches the service's playback state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or held this same one; the service then
            // plays from the loaded instance.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The menu item id is the list position and the group id selects the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. Nothing is
     * added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.dev.app.najwa.karam.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.dev.app.najwa.karam.R.string.audio_context_menu_title);
            }
            // A ringtone entry is offered only on devices with telephony; setTrackAsSound checks
            // the same again.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, com.dev.app.najwa.karam.R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, com.dev.app.najwa.karam.R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, com.dev.app.najwa.karam.R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, com.dev.app.najwa.karam.R.string.audio_context_menu_share);
        }
    }

    /**
     * Transport buttons. Play, pause and stop go to the service as intents; prev and next go to
     * the service only when it plays this playlist, and otherwise move the local cursor.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        int pos;
        if (v == null)
            return;
        switch (v.getId()) {
            case com.dev.app.najwa.karam.R.id.play:
                if (audioService != null) {
                    // The service is always given this playlist before play, so pressing play also
                    // takes over from any other playlist it held.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at the playlist's own current index; with no playlist the index is
                    // 0.
                    pos = playlist != null ? playlist.getCurrentIndex() : 0 ;
                    intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case com.dev.app.najwa.karam.R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case com.dev.app.najwa.karam.R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case com.dev.app.najwa.karam.R.id.prev:
                // When the service is not playing this playlist, only the local cursor moves and
                // the rows are redrawn; playback does not start.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.dev.app.najwa.karam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case com.dev.app.najwa.karam.R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.dev.app.najwa.karam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case com.dev.app.najwa.karam.R.id.indicator_shuffle:
                // Two-state toggle: sequential becomes shuffle and anything else becomes
                // sequential, with a toast naming the new state.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(com.dev.app.najwa.karam.R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(com.dev.app.najwa.karam.R.string.audio_shuffle_is_off));
                break;
            case com.dev.app.najwa.karam.R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step
                // persists the mode and shows a toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dev.app.najwa.karam.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dev.app.najwa.karam.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dev.app.najwa.karam.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Plays one track: records it as current, gives the service this playlist with the index in a
     * play intent, and makes sure the activity is bound so the controls can follow.
     */
    private void playTrackAt(int trackIndex) {
        Intent intent;
        AudioItem audioItem;

        // Remember the current track.
        if (playlist != null) {
            // The index is stored even if the service isn't available yet, so the row highlight
            // and the play button resume from here.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter; without an adapter or an item at that position
        // nothing is sent to the service.
        audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // Start the playback service for this track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-start is switched off because the explicit play intent below starts playback.
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Tell the service which playlist position to play.
            intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setTrackTitle to look the view up again, so the next title goes to the
            // current layout.
            trackTitleView = null;  // it gets re-acquired in setTrackTitle()
            // Binding reuses the play intent; onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            } else {
                // The service is already bound so update the UI - otherwise
                // do it in onServiceConnected().
                updatePlayerUi();
            }
        }
    }

    /**
     * Views are looked up lazily and cached; onStop does not clear these two labels.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(com.dev.app.najwa.karam.R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(com.dev.app.najwa.karam.R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }


    /**
     * TimeFormatter turns the millisecond values used by the service and the seek bar into the
     * strings shown on the labels.
     */
    private static String getFormattedTime(int milliseconds) { return TimeFormatter.format(milliseconds); }

    /**
     * statusText is updated even when the view can't be found, so later comparisons with no_track
     * still see the intended text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(com.dev.app.najwa.karam.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Used on Stopped, where the seek bar reference may have been cleared by onStop; it is looked
     * up again first.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(com.dev.app.najwa.karam.R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Re-reads the player type, binds both services, registers the three receivers and then draws
     * the controls. The drawing shows a disabled state until onServiceConnected runs
     * updatePlayerUi again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //
        // Bind to the audio service so we can call its methods.
        //
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent;
            startIntent = new Intent("com.dev.app.najwa.karam.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's return value is stored, so a failed bind leaves cacheBound false and is
        // retried on the next start.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.dev.app.najwa.karam.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        //
        // Register broadcast receivers
        //
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null; onStop unregisters and
            // clears them, so every start registers exactly once.
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.dev.app.najwa.karam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.najwa.karam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.najwa.karam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }


    /**
     * Persists list and playback position on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Resets the flag set in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    /**
     * For expandable playlists, reads the manager's status after returning from the background:
     * EXPANDED starts a new expansion, SAVED reloads the file with the one-day max age, and any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // See if we should expand the playlist instead of loading it.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus fileStatus = Audio373547_PlaylistManager.readStatus(this);
            if (fileStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (fileStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Undoes onStart: saves the playlist if needed, cancels the sync task, unbinds both services,
     * unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save already in progress in the manager is not started again.
        if (playlistExpandable && !Audio373547_PlaylistManager.isSaving(this)) {
            // Always save on stop
            savePlaylist();
        }

        // cancel(true) lets the task's loop notice isCancelled() and stop, and onPostExecute skips
        // the adapter refresh.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // An established or pending binding is released. bindRequested is reset with it so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the progress updater stops rescheduling and later lookups use fresh views.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, which would otherwise be saved and replayed.
        hideRefreshProgress();
    }

    /**
     * Colors the controls: a swatch text color is used directly, while -1 derives the active color
     * from the toolbar theme's primary text color. The inactive color is the theme's secondary
     * text color, falling back to the active one. Play, pause, prev, next, title and times use
     * active; shuffle and repeat start inactive until their update methods apply the mode.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // Take the color from the toolbar theme.
            int attrId = ThemeUtils.resolveThemeRes(this, com.dev.app.najwa.karam.R.attr.toolbar_theme);
            // If the theme attribute does not resolve, activeColor keeps its previous value.
            if (attrId != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFor(this, attrId));
                this.activeColor = swatchColor;
            }
        } else {
            this.activeColor = swatchColor;
        }

        this.inactiveColor = this.activeColor;
        int styleAttr = ThemeUtils.resolveThemeRes(this, com.dev.app.najwa.karam.R.attr.toolbar_theme);
        if (styleAttr != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFor(this, styleAttr), this.activeColor);
        }

        ImageView iv = (ImageView)findViewById(com.dev.app.najwa.karam.R.id.play);
        if (iv != null)
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(com.dev.app.najwa.karam.R.id.pause);
        if (iv != null)
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(com.dev.app.najwa.karam.R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.activeColor);

        tv = (TextView)findViewById(com.dev.app.najwa.karam.R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.activeColor);

        iv = (ImageView)findViewById(com.dev.app.najwa.karam.R.id.prev);
        if (iv != null)
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(com.dev.app.najwa.karam.R.id.next);
        if (iv != null)
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(com.dev.app.najwa.karam.R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(com.dev.app.najwa.karam.R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(com.dev.app.najwa.karam.R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.activeColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * False when the cache service isn't bound or the name is null or empty; otherwise checks the
     * file at the path the service maps the name to.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /* Keeps the cache states of the playlist items in sync with the files and the player */

    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio373547 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed, cachingEnabled, autoDownloadEnabled;
            int count, i;

            Playlist playlist = activity.playlist;
            changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                cachingEnabled = CacheSettings.isCacheEnabled();
                autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when the service plays this playlist does its current item matter;
                    // otherwise every row is compared with the empty item and treated as not
                    // current.
                    boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Unless the service plays this playlist, the current-track checks below
                    // compare against AudioItem.empty().
                    AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled() each iteration, so onStop's cancel ends it
                    // between items.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameAsCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Two repair directions: a record marked downloaded whose file is
                                // gone, or whose caching is disabled, is marked uncached; a record
                                // in DOWNLOADED state that isn't marked is either marked cached
                                // (file present) or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when auto-download is on and the
                                // item is downloadable and not live. A PLAYING or STREAMING record
                                // that isn't the service's current track is set to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistsMatch || !sameAsCurrentTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Always make sure the state of the current track is correct.
                            if (playlistsMatch && sameAsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // With no service bound only the file checks run; no playback states are
                    // touched.
                    count = activity.playlist.size();
                    changed = false;
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object results) {
            Boolean changed = (Boolean) results;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * backgroundColor is the swatch color for the controls background, with -1 meaning none.
     * textColor goes to applyThemeColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 leaves the controls' background as it is.
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(com.dev.app.najwa.karam.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Inflates the options menu and trims it: the share item is pinned to the toolbar or removed,
     * and the refresh item is kept (its reference stored for the spinner) only when a refresh
     * action is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = this.getMenuInflater();
        inflater.inflate(com.dev.app.najwa.karam.R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(com.dev.app.najwa.karam.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.dev.app.najwa.karam.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.dev.app.najwa.karam.R.id.share);
        }

        // Keeping refreshMenuItem lets showRefreshProgress swap in the spinner; a deferred spinner
        // request is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.dev.app.najwa.karam.R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            // Clearing the reference makes later spinner requests wait in startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(com.dev.app.najwa.karam.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Menu actions. handled decides whether the base class also gets the item; when it does, the
     * base class's answer becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Intent shareIntent;
        Playlist.RepeatMode repeatMode;
        Playlist.PlayOrder shuffleMode;
        boolean handled;

        handled = false;
        switch (item.getItemId()) {
            case com.dev.app.najwa.karam.R.id.goto_current_track:
                // Scrolls the list to the track the service plays from this playlist; the toast says
                // when there is none.
                if (isPlayingPlaylist() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, com.dev.app.najwa.karam.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case com.dev.app.najwa.karam.R.id.refresh:
                // Saves the scroll position first, so refreshList can restore it when the expanded
                // playlist arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.dev.app.najwa.karam.R.id.share:
                String sharedText = "";
                // Share text: with a loaded service track, "listening to" plus the now-playing
                // text, then the url if the item is shareable. Otherwise the playlist's current
                // item is formatted by getNowPlayingText. If both give nothing, the app name is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.dev.app.najwa.karam.R.string.no_track)))
                        sharedText = getString(com.dev.app.najwa.karam.R.string.listening_to, nowPlaying);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (sharedText.length() > 0)
                            sharedText += " ";
                        sharedText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0)
                    sharedText = getString(com.dev.app.najwa.karam.R.string.listening_to,
                            AppResources.getAppName(this, appNameId));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                handled = true;
                break;

            case com.dev.app.najwa.karam.R.id.shuffle_mode_off:
                // handled stays false, so the base class also receives the item after the mode has
                // been applied.
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case com.dev.app.najwa.karam.R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case com.dev.app.najwa.karam.R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they fall
                // through to the base class without changing the mode.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case com.dev.app.najwa.karam.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case com.dev.app.najwa.karam.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case com.dev.app.najwa.karam.R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
            if (!super.onOptionsItemSelected(item))
                return false;
        return true;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown, so the
     * radio state follows toolbar toggles too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(com.dev.app.najwa.karam.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlayOrder playOrder = getShuffleMode();
                int id = (playOrder == Playlist.PlayOrder.SEQUENTIAL) ? com.dev.app.najwa.karam.R.id.shuffle_mode_off : com.dev.app.najwa.karam.R.id.shuffle_mode_on;
                menuItem = shuffleMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(com.dev.app.najwa.karam.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any value not listed, checks the off entry.
                int id = com.dev.app.najwa.karam.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:  id = com.dev.app.najwa.karam.R.id.repeat_mode_single;  break;
                    case ALL_TRACKS:  id = com.dev.app.najwa.karam.R.id.repeat_mode_all; break;
                    default: break;
                }
                menuItem = repeatMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SHOWING inflates a fresh info view and keeps it in trackInfoView for onPrepareDialog to
     * fill. GETTING is an indeterminate progress dialog; its fetch is started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;

        switch (id) {
            case TRACK_INFO_SHOWING_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.dev.app.najwa.karam.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear the flag, so a later save
                                // does not rebuild the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case TRACK_INFO_GETTING_DIALOG_ID:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(com.dev.app.najwa.karam.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the item so nothing is reported later, and
                        // removeDialog makes the next request create a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_GETTING_DIALOG_ID);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Any fetch still running is cancelled and the service reference dropped before the base
        // teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.dev.app.najwa.karam.R.id.contentAdLayout));
    }

    /**
     * Redraws the controls from the service. When the service plays this playlist: seek range,
     * position, duration, title and buttons, plus the progress loop while playing. Otherwise
     * everything is reset to a disabled, no_track state.
     */
    private void updatePlayerUi() {
        String timeText;
        int position;

        // Looked up on every call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(com.dev.app.najwa.karam.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it is the
                    // no_track placeholder, so a message such as an error is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.dev.app.najwa.karam.R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    position = audioService.getPosition();
                    // -1 from getPosition or getDuration is shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = getFormattedTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    position = audioService.getDuration();
                    if (position != -1)
                        timeText = getFormattedTime(position);
                    else
                        timeText = "0:00";
                    setTotalTime(timeText);

                    // Starts the once-per-second progressUpdater loop only while the service is
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service still plays this
                // playlist; the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(getFormattedTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The service is non-null in this branch, so the buttons follow its real playing
                // state.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.dev.app.najwa.karam.R.string.no_track));
                stopTimeBlink();
                // Rows are redrawn so no row keeps a playing state from another playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each BlinkTimer tick flips the time label's visibility while paused.
     */
    private void startTimeBlink() {
        if (blinkController != null) blinkController.start();
    }

    /**
     * Stopping needs the view, because the label is forced back to visible here and may have been
     * left hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity; most
     * playback UI and broadcast handling is gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean amPlaying = false;

        if (audioService != null && playlist != null) {
            amPlaying = playlist.isSameAs(audioService.getPlaylist());
        }

        return amPlaying;
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist; in
     * every other case play shows. Example: another playlist is playing, so this screen still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = (playing && isPlayingPlaylist());
        if (playButton == null) playButton = (ImageButton)findViewById(com.dev.app.najwa.karam.R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(com.dev.app.najwa.karam.R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the pending sound request and asks the user to allow system-settings writes. OK
     * opens the system write-settings screen for this package with request code 50, whose result
     * arrives in onActivityResult; any other button clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(com.dev.app.najwa.karam.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dev.app.najwa.karam"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the settings screen, a granted permission resumes the pending request
        // with the storage check; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setSoundWithPermission and map to the ringtone,
        // notification and alarm sound types. An empty array counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every permission result, granted or not.
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Decodes the context menu: the item id is the list position and the group id the action.
     * Every path that reaches the final break still returns true; only id -1 and unknown groups go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        int groupId, position = item.getItemId();
        if (position != -1) {
            groupId = item.getGroupId();
        } else {
            return super.onContextItemSelected(item);
        }

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(TRACK_INFO_GETTING_DIALOG_ID);
                }
            }
            return true;
        }

        // See which context menu item was pressed.
        switch (groupId) {
            // Groups 1 to 3 need two permissions: write-settings first (dialog if missing), then
            // storage through setSoundWithPermission, with the group id as the request code.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettings(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettings(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettings(3, position);
                    return true;
                }
                break;
            // Shares the selected row's text, not the service's; an unknown item or a missing
            // playlist shows a toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String sharedText = getNowPlayingText(audioItem);
                            if (sharedText.length() == 0)
                                sharedText = getString(com.dev.app.najwa.karam.R.string.listening_to,
                                        AppResources.getAppName(this, appNameId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, com.dev.app.najwa.karam.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.dev.app.najwa.karam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Download and then play: the PLAY intent carries the index, playlist id and manager
            // prefix, plus a pending intent that reloads the playlist file afterwards, and is
            // handed to the cache service to fire when the download finishes.
            case 11:
                // Download the track and play it when the download is finished.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Separate request codes from RequestCodes.next() keep the two
                        // PendingIntents distinct, since Android matches PendingIntents for the
                        // same component by request code and not by extras.
                        int autoPlayRequestCode = RequestCodes.next();
                        String autoPlayTitle = audioItem.title;

                        Intent autoPlay = new Intent("com.dev.app.najwa.karam.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", position);
                        autoPlay.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            autoPlay.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_ID", playlist.id);

                        autoPlay.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_MANAGER_PREFIX", Audio373547_PlaylistManager.getPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
                            autoPlay.putExtra("com.dev.app.najwa.karam.extra.TITLE", autoPlayTitle);

                        // Pass the intent to reload the playlist after autoplaying
                        Intent loadPlaylist = Audio373547_PlaylistManager.createLoadIntent(this, "Audio373547_playlist.json");
                        autoPlay.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlay, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent carrying the autoplay pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoPlayIntent);

                            } else {
                                intent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, com.dev.app.najwa.karam.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items are accepted; live streams fall through to
                    // the final return.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                            return true;
                        }

                        intent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancel a download.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // Both ids simply play the row, like a tap.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only when the service plays this same playlist and the
                // position is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Same guard as pause: only the service's current track of this playlist can be
            // stopped from its row.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // Rewind the track to the beginning.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Direct call when bound, otherwise a DELETE intent to the cache service;
                        // either way the menu action is consumed.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                            return true;

                        } else {
                            intent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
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
     * Formats an item as "title (album, artist, year)" with only the known parts, appends the url
     * for shareable items, and wraps the result in the listening_to string. Example: title "Intro"
     * and artist "Band" only give "Intro (Band)"; with no title, the text is just the url.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        boolean albumKnown, artistKnown, yearKnown;
        String album, artist, year;
        String nowPlayingText = "";

        if (audioItem != null) {
            String tag = audioItem.title;
            if (tag != null && tag.length() > 0) {
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;

                albumKnown = album != null && album.length() > 0;
                artistKnown = artist != null && artist.length() > 0;
                yearKnown = year != null && year.length() > 0;

                if (albumKnown || artistKnown || yearKnown) {
                    tag += " (";
                    if (albumKnown) {
                        tag += album;
                        if (artistKnown)
                            tag += ", " + artist;
                        if (yearKnown)
                            tag += ", " + year;
                    } else if (artistKnown) {
                        tag += artist;
                        if (yearKnown)
                            tag += ", " + year;
                    } else if (yearKnown) {
                        tag += year;
                    }
                    tag += ")";
                }

                // A space separates the tag from the url only when the tag is non-empty.
                if (audioItem.isShareable()) {
                    nowPlayingText = (tag.length() > 0 ? tag + " " : tag) + audioItem.url;
                } else {
                    nowPlayingText = tag;
                }

            } else {
                tag = audioItem.url;
                if (tag != null && tag.length() > 0)
                    nowPlayingText = audioItem.url;
            }
        }

        return getString(com.dev.app.najwa.karam.R.string.listening_to, nowPlayingText);
    }


    /**
     * The playlist goes into the manager's shared slot before the service starts, because the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist() {
        // Tell the PlaylistManager service to save the playlist.
        Intent intent = new Intent("com.dev.app.najwa.karam.Audio373547.PlaylistManager.action.SAVE", null, this,
                Audio373547_PlaylistManager.class);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373547_playlist.json");
        Audio373547_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The modes live in this shared file, separate from the getPreferences(MODE_PRIVATE) file where
     * savePlaybackState keeps scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.najwa.karam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode saved by setRepeatMode, defaulting to OFF. The stored text must be a
     * RepeatMode name, or valueOf throws. The playlist and service fallbacks apply only if
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the play order, defaulting to SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder playlistMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playlistMode = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        else
            playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.playOrder;
            else if (audioService != null)
                playlistMode = audioService.getPlayOrder();
            else
                playlistMode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator,
     * persists it for getRepeatMode, and toasts only when a message is given (menu selections pass
     * null).
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in the inactive color; ONE_TRACK the repeat-one icon in the active
     * color; ALL_TRACKS the repeat icon in the active color. Unlisted values get the inactive look
     * and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(com.dev.app.najwa.karam.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.dev.app.najwa.karam.R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.dev.app.najwa.karam.R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.dev.app.najwa.karam.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.dev.app.najwa.karam.R.attr.colorPrimary));
                    color = this.activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.dev.app.najwa.karam.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the play order to both the local and the service playlist. The local one is
     * reshuffled on SHUFFLE; the service's copy is reshuffled only when there is no local playlist
     * or hasSameOrder reports a different order. The mode is then persisted and shown.
     */
    private void setShuffleMode(Playlist.PlayOrder playlistMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.playOrder = playlistMode;
            if (playlistMode == Playlist.PlayOrder.SHUFFLE)
                this.playlist.shuffle();
        }
        servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playlistMode;
            if (playlistMode == Playlist.PlayOrder.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.hasSameOrder(this.playlist))
                        servicePlaylist.shuffle();
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is set; SEQUENTIAL resets the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(com.dev.app.najwa.karam.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.dev.app.najwa.karam.R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;

                case SHUFFLE:
                    color = this.activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.dev.app.najwa.karam.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A single Toast is created lazily and reused, with its text replaced before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button id; dismissing
     * by other means goes to the cancel listener.
     */
    private void showPermissionDialog(String requestText,
          DialogInterface.OnClickListener listener,
          DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(requestText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending action so the permission callbacks can finish it. A check result other
     * than PERMISSION_GRANTED means storage access is missing. When a rationale should be
     * shown, a dialog asks first. Otherwise the system request uses the same request code, 1 to 3,
     * which onRequestPermissionsResult maps back.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.dev.app.najwa.karam.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // clicked, so it is still the one stored on entry unless a
                                        // cancel cleared it.
                                        ActivityCompat.requestPermissions(Audio373547.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                // The result arrives in onRequestPermissionsResult, which maps the code back to a
                // sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: the sound is set at once and the pending request cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists and the index is
     * valid; rejects live streams and ringtones on devices without telephony; then sends the item,
     * folder and sound type to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int ringtonePurpose) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem playlistItem;
                if (this.playlist.isValidIndex(trackIndex))
                    playlistItem = this.playlist.getItem(trackIndex);
                else
                    playlistItem = null;
                if (playlistItem != null) {
                    if (playlistItem.source.isLive()) {
                        Toast.makeText(this, getString(com.dev.app.najwa.karam.R.string.unable_to_set_live_stream, getSoundTypeName(ringtonePurpose)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtonePurpose == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.dev.app.najwa.karam.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_TYPE", ringtonePurpose);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.dev.app.najwa.karam.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.dev.app.najwa.karam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.dev.app.najwa.karam.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtonePurpose)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is taken to mean telephony is present.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.dev.app.najwa.karam.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.dev.app.najwa.karam.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.dev.app.najwa.karam.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; null urls give false.
     */
    private boolean isDifferentFromLast(String url) {
        return ((url != null) && (! url.equals(lastBadHtml)));
    }

    /**
     * Builds the dialog strings. The != test compares references, so only the exact instance
     * returned by ShoutcastInfo.empty() counts as no info. With info, the title gets a blank line
     * and the stream's song title, and the status block lists online state, listeners, peak, max
     * and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String lineEnding, shoutcastInfo;

        if (info != null && info != ShoutcastInfo.empty()) {
            lineEnding = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // online is treated as a flag: any non-zero value selects the online string.
            shoutcastInfo = getString(info.online != 0 ? com.dev.app.najwa.karam.R.string.metadata_status_online : com.dev.app.najwa.karam.R.string.metadata_status_offline) + lineEnding +
                    getString(com.dev.app.najwa.karam.R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineEnding +
                    getString(com.dev.app.najwa.karam.R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineEnding +
                    getString(com.dev.app.najwa.karam.R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineEnding +
                    getString(com.dev.app.najwa.karam.R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // These three are always cleared here, so their sections are hidden by onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a fetch: clears the in-flight task and item, then posts to the handler, which swaps
     * the progress dialog for the info dialog with freshly filled fields and the scroll reset to
     * the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_INFO_GETTING_DIALOG_ID);
                fillTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_SHOWING_DIALOG_ID);
                isDifferentFromLast(item.url);
            }
        });
    }

    /**
     * For SHOWING it fills the title and shows or hides each section (heading, divider, text) by
     * whether its string is non-empty. For GETTING it starts the fetch suited to the item: stream
     * metadata for live items, tags from an asset file, or tags from a stream.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_SHOWING_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(com.dev.app.najwa.karam.R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.album_heading);
                line = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.year_heading);
                line = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.description_heading);
                line = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.description_line);
                final TextView descriptionView = (TextView)trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the text has been laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }

        } else if (id == TRACK_INFO_GETTING_DIALOG_ID) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // A live stream whose url matches lastBadHtml is shown with empty info right away
                // instead of being fetched.
                if (item.source.isLive()) {
                    if (isDifferentFromLast(item.url)) {
                        // Get the station info for the live stream.
                        this.trackInfoItem = item;
                        MetadataFetchTask.LoadCallback listener = new Audio373547_ShoutcastInfoCallback(this, item);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.trackInfoItem = item;
                TrackInfoCallback tagListener = new Audio373547_TrackInfoResult(this, item);

                // Assets are opened by path inside the APK: with folder "music" and url "a.mp3"
                // the path is "music/a.mp3"; with no folder, the url alone.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String url = item.url;
                        String folderPath = playlist.folder;
                        String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio373547_ItemInfoDisplay(this, item));
                        }
                        return;
                    }
                }

                // Any non-live, non-asset item is read as a stream from its url.
                StreamInfoTask mp3InfoTask = new StreamInfoTask(tagListener);
                this.trackInfoTask = mp3InfoTask;
                mp3InfoTask.execute(new String[]{item.url});
                return;
            }

            // Without an item, the progress dialog is removed and the failure is told.
            if (handler != null) {
                handler.post(new Audio373547_TrackInfoFailure(this));
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is handing state to its replacement; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured only while the info
     * dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(com.dev.app.najwa.karam.R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
