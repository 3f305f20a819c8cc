/*
 * Shows a playlist of audio tracks in a list with player controls, and drives playback through a
 * bound AudioService while a bound AudioCacheService keeps track of downloads. The playlist is
 * either built here from four string-array resources or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio373536_PlaylistManager through started-service intents, with
 * its answers arriving as local broadcasts at PlaylistManagerReceiver. Player state flows the
 * other way: AudioServiceReceiver updates the title, seek bar, time labels and play/pause buttons
 * from service broadcasts, but only while the service holds this same playlist. Shuffle and repeat
 * choices live in one shared-preferences file and are pushed into both the local and the service
 * playlist. Context-menu actions cover track info, sharing, downloads and setting a track as
 * ringtone, notification or alarm sound, each behind the grants it needs.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
import java.util.Map;

/**
 * Acts as the click listener of the control buttons and implements both PlaylistAdapter listener
 * interfaces; refreshPlaylistView passes this activity three times to the PlaylistAdapter
 * constructor.
 */
public class Audio373536 extends AndromoActivity implements View.OnClickListener,
                     PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener

{
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        // A primary of -1 means the swatch has no usable colour: toolbarColor and the control
        // strip background are then left as they were, while applyToolbarColors still runs with
        // the accent value.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio373536_activity_title);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base work runs first, then the content ad is loaded into contentAdLayout; onCreate
        // requests the same ad into the same layout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Group ids of the context-menu entries: onCreateItemContextMenu adds entries under these
     * groups with the row position as item id, and onContextItemSelected switches on the group.
     * The three SET ids also travel as the pending request code and as the permission request code
     * of the ringtone flow.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Managed-dialog ids for showDialog: TRACK_INFO is the finished info dialog,
     * GETTING_TRACK_INFO the indeterminate progress dialog shown while a fetch runs.
     */
    static final int TRACK_INFO = 2;
    static final int GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Last swatch primary applied to the control strip background; set only when a swatch colour
     * other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text last put into the track title by setTrackTitle. It is saved with the instance state,
     * and compared with the no_track placeholder to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Content of the track-info dialog and its scroll offset. They survive recreation through
     * onSaveInstanceState so onPrepareDialog can refill the dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, null when no fetch is pending. When a non-null value
     * comes back from the saved state, onCreate loads the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;

    /**
     * Compared with a live item's url by differsFromLastHtml; a match skips the fetch and shows
     * empty stream details. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastHtml;

    /**
     * Set when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first row is played once both playlist and service are ready; onCreate clears
     * it.
     */
    private boolean startFromBeginning;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedState;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373536_activity_title);

        // Inflate the music controls
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            // With NO_ID the inflated controls keep the id they have in their own layout; if
            // inflate returns nothing the stub is hidden.
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        // playButton and pauseButton are kept in fields for updatePlayPauseButtons; the other
        // buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its content do not change its own size, so it can
        // skip measuring itself again on each update.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean startProgress = false;

        // -1 means not looked up yet. It becomes the resource id of the app name, which names the
        // share-text fallback.
        if (appNameId == -1)
            appNameId = AppResources.getAppNameId(this);

        // Restores what onSaveInstanceState wrote. A pending info fetch sets startProgress, which
        // later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) startProgress = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen at once instead of waiting for the service to
            // report it.
            if (statusText != null) setTrackTitle(statusText);

            // Restores the spinner request and whether the refresh entry is offered, for
            // onCreateOptionsMenu.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once playlist and service are both ready; -1 means
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startFromBeginning = false;

        // When the manager is idle, an expandable playlist is requested from it asynchronously and
        // a plain one is built here on the spot.
        if (!Audio373536_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio373536_track_types,
                                                   R.array.Audio373536_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Maximum age of a saved playlist the manager may reuse: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day. It drops to 0 when the info dialog or its fetch is being
                // restored, so a fresh copy is loaded.
                long maxAgeMillisecs = (showingTrackInfo || startProgress ? 0L : 24 * 60 * 60 * 1000L);
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Uses the same key and id as the builder in expandPlaylist; play order and repeat
                // mode come from the stored preferences rather than from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio373536/playlist_841748_532887_373536";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio373536_track_files,
                        R.array.Audio373536_track_titles,
                        R.array.Audio373536_track_descriptions,
                        R.array.Audio373536_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Attaches the new playlist to the list and scrolls to the saved row.
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, as after a rotation during a load. On a first start the
            // refresh entry is offered only for an expandable playlist; on recreation the flags
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio373536_track_types,
                        R.array.Audio373536_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Spinning refresh icon in toolbar?
            if (Audio373536_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored in displayRotation; it stays -1 if no display is returned.
        if (defaultDisplay != null) displayRotation = defaultDisplay.getRotation();

        // -1 means no swatch yet, so the colours come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Start values with all bits set except bit 29. applyToolbarColors replaces accentColor on
     * every call and primaryColor when a swatch or theme colour is found; the shuffle and repeat
     * icon updates read both.
     */
    private int primaryColor = -1 ^ (1 << 29);
    private int accentColor = -1 ^ (1 << 29);

    @Override
    public void onClick(View v)
    {
        // Each branch sends an action intent to the service class the bound instance reports, so
        // without a bound service play, pause and stop do nothing.
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Hands this playlist to the service and asks it to play the playlist's
                    // current row, or row 0 when there is no playlist, after resetting its
                    // startPosition to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            /*  uri: */  null,
                            /*context: */  this,
                            /*service: */  audioService.getClass());
                    intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            /*  uri: */  null,
                            /*context: */  this,
                            /*service: */  audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            /*  uri: */  null,
                            /*context: */  this,
                            /*service: */  audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.prev:
                // While the service holds this playlist, prev and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn to reflect the
                // new current index.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            /*  uri: */  null,
                            /*context: */  this,
                            /*service: */  audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            /*  uri: */  null,
                            /*context: */  this,
                            /*service: */  audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL, each
                // with a toast naming the new state.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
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
                }
                break;
        }
    }

    private void startSetRingtone(int index, int type)
    {
        // The checks run in order: external storage must be mounted, a playlist must exist, the
        // index must be valid, the track must not be a live stream, and a ringtone needs a phone.
        // Only then is SetRingtoneService started with the item, the playlist folder and the
        // RingtoneManager type.
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                // isValidIndex is checked before getItem, so a bad index gives a null item and the
                // "could not get item" toast.
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int type)
    {
        // Maps a RingtoneManager type to its label for the error toasts. Any other type throws
        // IllegalArgumentException, so callers pass only ALARM, NOTIFICATION or RINGTONE.
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateItemContextMenu; -1 goes to the base
        // class. The group id picks the action, and each case other than default ends in returning
        // true, also when it only shows an error toast or does nothing.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case CONTEXT_MENU_SHARE:
            {
                // Shares a text/plain label for the chosen row built by buildTrackLabel, falling
                // back to the listening_to text with the app name when the label is empty.
                if (showShareOption) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String itemInfo = buildTrackLabel(audioItem);
                            if (itemInfo.length() == 0)
                                itemInfo = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    return true;
                }
                break;
            }

            case CONTEXT_MENU_SET_RINGTONE:
            {
                if (showRingtoneOption) {
                    // On Android 6.0 and later, writing system settings needs its own grant;
                    // without it requestWriteSettings sends the user to the settings screen, and
                    // onActivityResult resumes the same request afterwards.
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(CONTEXT_MENU_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_RINGTONE, index);
                    }
                    return true;
                }
                break;
            }

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
            {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;
            }

            case CONTEXT_MENU_SET_ALARM_SOUND:
            {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(CONTEXT_MENU_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_ALARM_SOUND, index);
                    }
                    return true;
                }
                break;
            }

            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Remembers the item and opens the progress dialog; onPrepareDialog for
                        // GETTING_TRACK_INFO then starts the matching fetch.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download and play
            case 11:
                // Downloads the row into the cache and plays it afterwards: the PLAY intent is
                // wrapped in a PendingIntent and handed to the cache as its autoplay intent. Live
                // streams and items that are not downloadable fall through to the default true.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // A fresh request code for each PendingIntent keeps Android from matching
                        // it to an earlier PendingIntent with an equal intent and reusing that
                        // one's extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlistFinal = playlist;
                        final String titleFinal = audioItem.title;

                        Intent intent = new Intent("com.dev.app.najwa.karam.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", index);
                        intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);

                        if (playlistFinal != null) {
                            intent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_ID", playlistFinal.id);
                        }
                        intent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_MANAGER_PREFIX", Audio373536_PlaylistManager.getActionPrefix());
                        if (titleFinal != null && !titleFinal.isEmpty()) {
                            intent.putExtra("com.dev.app.najwa.karam.extra.TITLE", titleFinal);
                        }

                        // The manager's load intent rides inside the play intent, itself wrapped
                        // as a PendingIntent with its own request code.
                        Intent managerIntent = Audio373536_PlaylistManager.createLoadIntent(this,
                                "Audio373536_playlist.json");
                        PendingIntent loadPlaylistIntent =
                                PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);

                        intent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise an explicit DOWNLOAD intent starts AudioCacheService with
                            // the same url, the autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Download
            case 12:
                // Download only: AUTOPLAY is false and no play intent is attached; live and
                // non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);

                        return true;
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                // Both ids play the chosen row through playTrackAt and bypass the playlist checks
                // of the other cases.
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause
            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; autoStart is switched off and startPosition reset first.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null /*uri*/, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null /*uri*/, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Reset position
            case 18:
                // For the current row of the service's playlist the player seeks to 0 and the
                // stored progress is cleared; for any other row only the stored progress is
                // cleared, which needs the cache service. The list is then redrawn so rows show
                // the new progress.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(index), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete
            case 19:
                // Deletes the cached copy of the track, directly or through a DELETE intent when
                // the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.url);

                            return true;
                        } else {
                            Intent intent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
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

    private String buildTrackLabel(AudioItem item)
    {
        // Builds the title, then album, artist and year in brackets, comma-separated with empty
        // parts skipped, then the url if the item is shareable, and wraps the result in
        // listening_to. Example: title "Song", no album, artist "Band", year "1999" gives "Song
        // (Band, 1999)". Without a title the url alone is used; a null item gives an empty string
        // inside listening_to.
        String itemInfo = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumKnown = (album != null && album.length() > 0);
                boolean artistKnown = (artist != null && artist.length() > 0);
                boolean yearKnown = (year != null && year.length() > 0);

                if (albumKnown || artistKnown || yearKnown) {
                    itemInfo = name + " (";
                    if (albumKnown) {
                        itemInfo += album;
                        if (artistKnown) itemInfo += ", " + artist;
                        if (yearKnown) itemInfo += ", " + year;
                    } else if (artistKnown) {
                        itemInfo += artist;
                        if (yearKnown) itemInfo += ", " + year;
                    } else if (yearKnown) {
                        itemInfo += year;
                    }
                    itemInfo += ")";
                } else {
                    itemInfo = name;
                }

                if (item.isShareable()) {
                    if (itemInfo.length() > 0) itemInfo += " ";
                    itemInfo += item.url;
                }
            } else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    itemInfo = item.url;
                }
            }
        }

        itemInfo = getString(R.string.listening_to, itemInfo);

        return itemInfo;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other position plays the tapped row.
        if (position < 0) return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid row, each with the row position as item id so
        // onContextItemSelected can read it back. Track info needs a non-null item, the ringtone
        // entry a phone, and every entry its show flag.
        AudioItem item = null;
        String title = null;

        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhoneService()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When showShareIcon is set the share entry is pinned to the toolbar with an icon;
        // otherwise it is removed from the menu.
        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when refreshNeeded is set. Its MenuItem is kept so the
        // refresh animation can swap its action view, and a spin requested before the menu existed
        // starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private Playlist.PlayOrder getShuffleMode()
    {
        // Reads PLAYLIST_MODE from the audio preferences with SEQUENTIAL as default. Because
        // getString has that default, the playlist, service and SEQUENTIAL fallbacks below are
        // reached only when the preferences object is null. A stored name that is no PlayOrder
        // constant makes valueOf throw IllegalArgumentException.
        Playlist.PlayOrder mode = null;
        {
            SharedPreferences prefs = getAudioPrefs();

            if (prefs != null) {
                mode = Playlist.PlayOrder.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
            }

            if (mode == null) {
                if (playlist != null) {
                    return playlist.playOrder;
                }
                if (audioService != null) {
                    return audioService.getPlayOrder();
                }
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same scheme as getShuffleMode, with the REPEAT_MODE key and OFF as default and last
        // fallback.
        Playlist.RepeatMode mode = null;

        {
            SharedPreferences prefs = getAudioPrefs();

            if (prefs != null) {
                mode = Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            }

            if (mode == null) {
                if (playlist != null) {
                    return playlist.repeatMode;
                }
                if (audioService != null) {
                    return audioService.getRepeatMode();
                }
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * View inflated for the TRACK_INFO dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: showDialog calls this once per id until removeDialog drops the dialog,
        // and calls onPrepareDialog before every showing.
        switch (id) {
            case TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // rebuilt after the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog so the next request builds a fresh one. With no task
                        // the dialog is only dismissed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO: {
                // Fills the info dialog only while showingTrackInfo is set. Each section (artist,
                // album, year, stream details, description) shows its heading, divider and text
                // when its field is non-empty and hides all three otherwise; an empty title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after layout, when the description has
                                // its height, restoring the offset kept in trackInfoScrollY.
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case GETTING_TRACK_INFO: {
                // Picks the fetch for the item: live streams use MetadataFetchTask on the url,
                // asset tracks AssetInfoTask on an asset file descriptor, other tracks
                // StreamInfoTask on the url. Each task is stored in metadataTask so it can be
                // cancelled.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.source.isLive()) {
                        // A live url equal to lastHtml skips the network fetch and shows the
                        // dialog with empty stream details.
                        boolean differs = differsFromLastHtml(item.url);
                        if (differs) {
                            pendingItem = item;
                            MetadataFetchTask.LoadCallback listener = new Audio373536_ShoutcastInfoCallback(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(item.url);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio373536_TrackInfoResult(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;

                            try {
                                String folder = playlist.folder;
                                String file = item.url;

                                // The asset path is folder/url when the playlist has a non-empty
                                // folder, e.g. folder "tracks" and url "a.mp3" give
                                // "tracks/a.mp3"; otherwise the url alone.
                                if (folder != null && !"".equals(folder))
                                    file = folder + "/" + file;

                                assetTask.execute(getAssets().openFd(file));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                // Removal and its toast are posted, so they run after the current
                                // showDialog has finished.
                                if (handler != null) {
                                    handler.post(new Audio373536_TrackInfoFailure(this));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item, as when the progress dialog is re-shown after
                    // recreation without one, the dialog is removed on a later message-loop pass,
                    // after showDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Reconciles the cache service's record for each track of the playlist with the files on disk
     * and, when the audio service is bound, with what it is playing. It runs on a background
     * thread and reads the activity through activity, which must be set before execute; onStop
     * cancels it, and the loop checks isCancelled before each track.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by cacheConnection right after construction and before execute.
         */
        Audio373536 activity;

        @Override
        protected Boolean doInBackground(Void ... args)
        {
            boolean changed = false;

            // Without both a playlist and a bound cache service nothing is checked and changed
            // stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // current is the service's item only when the service holds this playlist;
                    // otherwise rows are compared with AudioItem.empty().
                    AudioItem current = (activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int total = activity.playlist.size();
                    for (int i = 0; i < total && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            boolean isCurrent = item.isSameAs(current);

                            if (activity.cacheService.isTracked(url)) {
                                String path;
                                boolean exists = false;

                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A record marked downloaded keeps the mark only if caching is
                                // enabled and its named file exists at the cache service's path;
                                // otherwise it is marked not cached. With caching disabled every
                                // such record loses its mark.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheService != null) {
                                        path = cacheItem.fileName;
                                        exists = (path != null && path.length() > 0 && (new File(activity.cacheService.getFilePath(path)).exists()));
                                    }

                                    if (! exists) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheService != null) {
                                        path = cacheItem.fileName;
                                        exists = (path != null && path.length() > 0 && (new File(activity.cacheService.getFilePath(path)).exists()));
                                    }

                                    if (exists) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED row starts downloading unless it
                                // is live or not downloadable. A PLAYING or STREAMING state on a
                                // row the service is not playing from this playlist becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (! activePlaylist || ! isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row of the active playlist takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused. A
                            // stopped player changes nothing here.
                            if (activePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playback state is
                    // touched.
                    String url;

                    int total = activity.playlist.size();
                    for (int i = 0; i < total && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            url = item.url;

                            if (activity.cacheService.isTracked(url)) {
                                String path;
                                boolean exists = false;

                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheService != null) {
                                        path = cacheItem.fileName;
                                        exists = (path != null && path.length() > 0 && (new File(activity.cacheService.getFilePath(path)).exists()));
                                    }

                                    if (! exists) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheService != null) {
                                        path = cacheItem.fileName;
                                        exists = (path != null && path.length() > 0 && (new File(activity.cacheService.getFilePath(path)).exists()));
                                    }

                                    if (exists) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // onPostExecute runs on the main thread; the list is redrawn only when a record
            // changed and the task was not cancelled.
            if (! isCancelled()) {
                if (result.booleanValue() && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and playback state are written each time the activity leaves the
        // foreground, so refreshPlaylistView can scroll back later.
        savePlaybackPosition();
        retainedState = false;
    }

    private void savePlaybackPosition()
    {
        // Writes listIndex, and with a playlist also playerState and currentTrack, to this
        // activity's private preferences; commit writes synchronously before returning.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, as with an empty list or a row taller than the
            // screen. 0 is stored instead.
            if (position == RecyclerView.NO_POSITION) position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the entries of the shuffle and repeat submenus to match the stored modes every
        // time the menu is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleMenu = shuffleGroup.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem chosen = null;

                Playlist.PlayOrder mode = getShuffleMode();
                if (mode == Playlist.PlayOrder.SEQUENTIAL) {
                    chosen = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    chosen = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (chosen != null) chosen.setChecked(true);
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatMenu = repeatGroup.getSubMenu();
            if (repeatMenu != null) {
                MenuItem chosen = null;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        chosen = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        chosen = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        chosen = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (chosen != null) chosen.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left unhandled go to the base class. The two shuffle entries apply the mode yet
        // set handled to false, so the base class sees them too; the repeat entries count as
        // handled only when a playlist exists.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the track the service plays from this playlist; the toast
                // says when there is none.
                if (isPlaylistActive() && ! audioService.isStopped() && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the manager replaces the playlist, then the
                // manager is asked to rebuild it from resources.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String itemInfo = "";

                // Share prefers the service's title, skipping the no_track placeholder, and
                // appends the current item's URL when it is shareable. Without a service track it
                // uses the playlist's current row, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        itemInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (itemInfo.length() > 0)
                            itemInfo += " ";
                        itemInfo += audioItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) itemInfo = buildTrackLabel(playlist.getCurrentItem());
                }

                if (itemInfo.length() == 0)
                    itemInfo = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemInfo);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            /*  uri: */  null,
                            /*context: */  this,
                            /*service: */  audioService.getClass());

                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch and drops the service reference; the bindings and receivers
        // themselves are released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-loaded playlists are refreshed on return: EXPANDED triggers a new
        // expansion, SAVED a load that accepts a copy up to 86,400,000 ms (one day) old. Other
        // statuses keep the playlist already in memory.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio373536_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the recreation with retained state; onPause clears the flag again.
        retainedState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only while a fetch runs; on restore its presence forces a fresh
        // playlist load and a new fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers. onStop undoes each, and the
     * null checks keep a receiver from being registered twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first connection is still pending;
        // onStop clears both flags.
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dev.app.najwa.karam.audio.action.START",
                    /*  uri: */  null,
                    /*context: */  this,
                    /*service: */  AudioService.class);
            intent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The download cache service is bound beside it; cacheConnection then starts the sync.
        if (! cacheBound) {
            // bindService returns false when the binding cannot be made, which leaves cacheBound
            // false so the next onStart tries again.
            cacheBound = bindService(new Intent("com.dev.app.najwa.karam.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.najwa.karam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.najwa.karam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.Audio373536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.najwa.karam.Audio373536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.najwa.karam.Audio373536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.najwa.karam.Audio373536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.najwa.karam.Audio373536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date; before the service connects they show the no-track
        // state.
        refreshPlayerControls();
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) there is no separate grant, so writing is taken as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettings(final int requestCode, final int itemIndex)
    {
        // The pending action and row are stored first. OK opens the system write-settings screen
        // for this package with request code 50, handled in onActivityResult; cancel, any other
        // button or dismissing clears the pending pair.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.najwa.karam"));

                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives
        // false.
        return (tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void applyRingtoneWithPermission(final int requestCode, final int itemIndex)
    {
        // Needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a direct request
        // follows, using requestCode, one of the CONTEXT_MENU_SET ids, as the permission request
        // code so onRequestPermissionsResult can pick the sound type, while pendingItemIndex
        // carries the row. With the permission the change starts at once and the pending pair is
        // cleared.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio373536.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_SET_ALARM_SOUND:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Resumes the change for the row in pendingItemIndex when the first result is a grant; an
        // empty result array, as Android delivers for an interrupted request, or a denial does
        // nothing. The pending pair is cleared in every case.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50: {
                // Back from the write-settings screen, the grant is checked again with
                // canWriteSettings and resultCode is not consulted. If granted and an action is
                // pending, the storage-permission step follows.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        applyRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && ! Audio373536_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind request is pending, then resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next use looks them up again, and the refresh
        // spinner stops.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void applyToolbarColors(int swatchColor)
    {
        // primaryColor is the swatch colour, or with -1 the primary text colour of the toolbar
        // theme. accentColor is the theme's secondary text colour derived from primaryColor, or
        // equal to it when no theme resolves. Play, pause, prev, next and the text labels take the
        // primary colour, shuffle and repeat the accent.
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFor(this, theme));
            }
        } else {
            primaryColor = swatchColor;
        }
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFor(this, theme), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    private void refreshPlaylistView()
    {
        // Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the
        // saved listIndex.
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373536));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }

        if (playlist != null && audioService != null) {
            // A pending autoPlayTrack plays when the service is stopped, or paused on another
            // playlist; && binds tighter than ||, so a player paused on this playlist is left
            // alone. autoPlayTrack is cleared whether it played or not.
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! active) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without startFromBeginning nothing more happens and the flag is left as it is.
                if (! startFromBeginning) return;

                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! active) {
                    playTrackAt(0);
                }
            }
            startFromBeginning = false;
        }
    }

    private void refreshPlayerControls()
    {
        // The seek bar is looked up on every call. While the service holds this playlist, its
        // maximum is the duration and the labels show the service's position and duration, with -1
        // shown as 0:00, and the ticker starts while playing; otherwise every control resets to
        // the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // status is set, or the status is the no_track placeholder.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user move the player, and only while this playlist is
                        // active; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) audioService.seekTo(progress);
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs this one.
     */
    private boolean isPlaylistActive()
    {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }

        return false;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF shows the plain repeat icon in the accent colour; ONE_TRACK shows the repeat-one
        // icon and ALL_TRACKS the plain icon, both ending in the primary colour through the SRC_IN
        // filter set after the switch.
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    color = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.PlayOrder order)
    {
        // SHUFFLE keeps the current drawable and tints it with the primary colour; SEQUENTIAL and
        // any other order reset the drawable and use the accent colour.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while playing and the service holds this playlist; the play
        // button shows in every other case. Both views are looked up once and then kept.
        boolean startedPlaying = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (startedPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (startedPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean differsFromLastHtml(String url)
    {
        // A null url never differs, so a live item without a url goes straight to empty stream
        // details.
        return (url != null && ! url.equals(lastHtml));
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Asks the playlist manager service to load the saved JSON, accepting a copy no older than
        // maxAgeMillisecs. Nothing comes back here; PlaylistManagerReceiver handles the manager's
        // LOADED and NOT_LOADED broadcasts.
        Intent intent = new Intent("com.dev.app.najwa.karam.Audio373536.PlaylistManager.action.LOAD",
                /*  uri: */  null,
                /*context: */  this,
                /*service: */  Audio373536_PlaylistManager.class);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373536_playlist.json");
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    private void expandPlaylist()
    {
        // Hands the manager an empty playlist with this screen's key, id and current modes, plus
        // the resource ids to fill it from, and asks it to save the result. The refresh icon spins
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.dev.app.najwa.karam.Audio373536.PlaylistManager.action.EXPAND",
                /*  uri: */  null,
                /*context: */  getApplicationContext(),
                /*service: */  Audio373536_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio373536/playlist_841748_532887_373536";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio373536_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID",         R.array.Audio373536_track_files);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID",        R.array.Audio373536_track_titles);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audio373536_track_descriptions);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID",   R.array.Audio373536_track_types);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME",             "Audio373536_playlist.json");
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dev.app.najwa.karam.Audio373536.PlaylistManager.action.SAVE",
                /*  uri: */  null,
                /*context: */  this,
                /*service: */  Audio373536_PlaylistManager.class);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373536_playlist.json");

        // The playlist goes through the manager's static current-playlist slot, not through the
        // intent, so it is set before the SAVE request is sent.
        Audio373536_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void syncServicePlaylist(Playlist playlist)
    {
        // Aligns a newly loaded playlist with what the service plays, then hands it over. If the
        // service playlist is not equal to this one but isSameAs the new one, the current row is
        // carried over, found by the service's current item and then by its url. Example: the
        // service plays url U at row 3, the new list has U at row 5, so row 5 becomes current. A
        // different service playlist returns early and is left alone.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the isEqualTo comparison that follows.
                Playlist.prepareComparison();
                if (! servicePlaylist.isEqualTo(this.playlist)) {
                    if (! servicePlaylist.isSameAs(playlist)) return;

                    int index = servicePlaylist.getCurrentIndex();

                    // Recover the current track index from the service's current item
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so savePlaybackPosition stores what the service is
                // doing.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Runs also when the service had no playlist, so the new one is always handed over in
            // that case.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Package-private so other classes in the package can deliver a fetch result. The dialog
        // work is posted to handler and runs on the main thread: it removes the progress dialog,
        // fills the fields and opens TRACK_INFO.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);

                    String name;
                    String details;
                    String lineSeparator = System.getProperty("line.separator");

                    // info is compared by reference with ShoutcastInfo.empty(). With stream info,
                    // a non-empty song title goes under the station title after a blank line, and
                    // the details list online status, current and unique listeners, peak, maximum
                    // and bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            name = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            name = item.title;
                        }
                        details = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                (lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)) +
                                (lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)) +
                                (lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)) +
                                (lineSeparator + getString(R.string.metadata_bitrate, info.bitrate));
                    } else {
                        name = item.title;
                        details = "";
                    }
                    trackInfoTitle = name;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = details;
                    trackInfoDescription = item.description;

                    // New info always opens at the top, unlike a restored dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);

                }
            });
        }
    }

    /**
     * The fetch has ended: no task or item is pending any more.
     */
    void clearTrackInfo()
    {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void applyTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track-info dialog built before, so the next showDialog builds its views anew for the
     * new fields (onPrepareDialog fills them).
     */
    void updateTrackInfoViews()
    {
        removeDialog(TRACK_INFO);
    }

    private void setShuffleMode(Playlist.PlayOrder order, String toastMessage)
    {
        // Sets the order on the local playlist and on the service's playlist, updates the icon,
        // stores PLAYLIST_MODE and shows the toast if one is given. The service playlist is
        // reshuffled only when there is no local playlist or hasSameOrder reports a different
        // order, so it is not shuffled again when it matches.
        if (playlist != null) {
            playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) playlist.shuffle();
        }

        // This local variable shadows the field; this.playlist names the activity's playlist
        // below.
        Playlist playlist = null;

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.playOrder = order;

            if (order == Playlist.PlayOrder.SHUFFLE &&
                    (this.playlist == null || ! playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIcon(order);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Sets the mode on the service and the local playlist, then the icon, the REPEAT_MODE
        // preference and the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reused so a new message replaces the text of the toast on screen instead of queuing another
     * one.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reposts itself on the seek bar every 1000 ms while the service plays, updating the bar and
     * the current-time label; it stops once playback stops, or the bar is dropped in onStop.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String message)
    {
        // Also records the text in statusText, which is saved with the instance state.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setTimeCurrent(String time)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void playTrackAt(int position)
    {
        // Moves the local cursor first. Then, if the adapter has an item at that row and the
        // service is bound, the service gets this playlist and a PLAY request for the row. If the
        // binding is not complete yet, the same intent binds again; otherwise the controls refresh
        // at once.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        /*  uri: */  null,
                        /*context: */  this,
                        /*service: */  audioService.getClass());
                intent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view is dropped so the next update looks it up again.
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // With the refresh MenuItem present its action view becomes the progress layout; without
        // it, refreshSpinning records the request and onCreateOptionsMenu starts the spin later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshSpinning = false;
    }

    private SharedPreferences getAudioPrefs()
    {
        // One preference file holds PLAYLIST_MODE and REPEAT_MODE; it is separate from the
        // per-activity getPreferences file used for the scroll position.
        return getSharedPreferences("com.dev.app.najwa.karam.AudioActivity", Context.MODE_PRIVATE);
    }

    private void stopTimeBlink()
    {
        // The blink may stop while the label is hidden, so it is made visible again.
        if (timeBlink != null && timeCurrentView != null) {
            timeBlink.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set while the info dialog is open, so it is restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound is set on connection; serviceBindRequested covers the time between bindService
     * and the connection.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheBound;
    /**
     * -1 marks none for each of these: no rotation read yet, no row to auto-play, no pending
     * permission request.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private Playlist playlist;
    private AudioCacheService cacheService;

    /**
     * Switches read by the context menu, the share actions and onCreateOptionsMenu; all start
     * enabled.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareIcon = true;

    /**
     * refreshSpinning: a spin is wanted but not yet shown. refreshNeeded: the refresh entry is
     * offered.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /**
     * Resource id of the app name, looked up once in onCreate and used for the share fallback
     * text.
     */
    int appNameId = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private AudioCacheManager serviceHolder;
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The LocalBinder carries a reference to the service; get() returns the instance used
            // until onDestroy clears it.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerControls();

            // If the service is paused on this playlist, the current-time label starts blinking.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlink != null) timeBlink.start();
            }

            // A non-empty service playlist that isSameAs this one replaces the local instance, so
            // both share current row and state. A missing or empty service playlist is given this
            // one. A different non-empty one is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A pending auto-play or start-from-beginning request is served once the playlist
                // is settled, and then cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }

            // The icons follow the stored modes rather than the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache service is switched to its file and asked to load this screen's cache file
            // before the sync task starts reading records.
            cacheService.switchFile("audio_cache.dat");

            cacheService.requestLoad("Audio373536_cache.dat");

            // The cache records of this playlist are checked against the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field, so it is set before execute.
            cacheSyncTask.activity = Audio373536.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // serviceHolder is cleared along with the flag; cacheService keeps its last value.
            serviceHolder = null;
        }
    };

    private boolean blinkOn;
    /**
     * Each tick flips the current-time label between visible and invisible; stopTimeBlink stops it
     * and leaves the label visible.
     */
    private BlinkTimer timeBlink =
        new BlinkTimer(new Runnable() {
                           public void run() {
                               if (timeCurrentView != null) {
                                   timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                                   blinkOn = ! blinkOn;
                               }
                           }});

    /**
     * Created with the activity, so it posts to the looper of the constructing thread, which for
     * an activity is the main thread.
     */
    private final Handler handler = new Handler();

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            String text;

            // Broadcasts are ignored unless the service holds this playlist.
            if (! isPlaylistActive()) return;

            if ("com.dev.app.najwa.karam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.najwa.karam.extra.STATE");

                // The STATE extra must be the name of a PlaybackState constant; anything else
                // makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlink != null) timeBlink.start();
                        break;
                    }

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeCurrent("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A stop clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                }

                adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekTo = intent.getIntExtra("com.dev.app.najwa.karam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setTimeCurrent("" + TimeFormatter.format(seekTo));
                }
            } else if ("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.dev.app.najwa.karam.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, new text turns a real title into an
                // empty one instead of replacing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.najwa.karam.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE");
                if (text != null) setTrackTitle(text);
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
            } else if ("com.dev.app.najwa.karam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean pause = true;
            Playlist playlist;
            Playlist.RepeatMode repeatMode;
            Playlist.PlayOrder playOrder;

            String action = intent.getAction();

            if ("com.dev.app.najwa.karam.Audio373536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pause stays true only when the service is bound and holds no playlist or this
                // same one; the new playlist is then handed to the service. Example: the service
                // is bound and holding a different playlist, so pause is false and that playlist
                // stays in the service.
                if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(Audio373536.this.playlist))) pause = false;
                repeatMode = getRepeatMode();
                playOrder = getShuffleMode();

                // The loaded playlist comes from the manager's static slot and takes the stored
                // repeat and shuffle modes, which override whatever was saved with it.
                playlist = Audio373536_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio373536.this.playlist = playlist;
                    Audio373536.this.playlist.repeatMode = repeatMode;
                    Audio373536.this.playlist.playOrder = playOrder;
                    syncServicePlaylist(Audio373536.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Written back at once through the manager.
                    savePlaylist();

                    if (pause) {
                        audioService.setPlaylist(Audio373536.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlink != null) timeBlink.start();
                    }
                }
            } else if ("com.dev.app.najwa.karam.Audio373536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.dev.app.najwa.karam.Audio373536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(Audio373536.this.playlist))) pause = false;
                repeatMode = getRepeatMode();
                playOrder = getShuffleMode();

                playlist = Audio373536_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio373536.this.playlist = playlist;
                    Audio373536.this.playlist.repeatMode = repeatMode;
                    Audio373536.this.playlist.playOrder = playOrder;
                    syncServicePlaylist(Audio373536.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (pause) {
                        audioService.setPlaylist(Audio373536.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.dev.app.najwa.karam.Audio373536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.najwa.karam.Audio373536.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }
}
