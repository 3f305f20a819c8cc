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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * receive every user action on the controls and rows.
 */
public class Audio373514 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Bundle key for statusText, the text last put into the track title view, so onCreate can show
     * the same title again after recreation.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static boolean sEnabled = true;
    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Used as the maximum playlist age passed to
     * loadPlaylistIfStale from onCreate when no track info is pending, and from onRestart.
     */
    private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Preferences file that getPrefs opens; it holds only the repeat mode and play order. The list
     * position, player state and track index go through getPreferences instead, which is a
     * different, activity-named file.
     */
    static final String PREF_NAME = "com.dev.app.najwa.karam.AudioActivity";

    /**
     * Both values are stored as enum names and read back with valueOf, so renaming a RepeatMode or
     * PlayOrder constant makes an older stored name fail to parse.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * These three keys are written by savePlaybackState into the getPreferences file; only
     * FIRST_VISIBLE_ITEM_PREF is read back, by refreshPlaylistView, to restore the list scroll
     * position.
     */
    private static final String FIRST_VISIBLE_ITEM_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_INDEX_PREF = "currentTrack";

    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true the playlist
     * comes from the playlist manager service instead of being built in onCreate, onStop saves it,
     * and onRestart may reload or expand it; it is also kept in the bundle.
     */
    private boolean expandablePlaylist;

    /**
     * autoPlayTrack holds the "AutoPlayTrack" launch extra, -1 meaning none. It is consumed once,
     * either in onServiceConnected or in refreshPlaylistView, and reset to -1 so the track is not
     * started again on a later refresh.
     */
    private boolean autoPlayFirstTrack;
    private int autoPlayTrack = -1;

    /**
     * Keys for the saved instance bundle; onSaveInstanceState writes them and onCreate reads them
     * back in the same set.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION   = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


    // Actions for PlaylistManager
    //======================================================================
    private static final String LOAD_PLAYLIST_ACTION = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.action.LOAD";
    /**
     * Actions sent with startService to Audio373514_PlaylistManager by loadPlaylistIfStale,
     * expandPlaylist and savePlaylist; the manager picks up the playlist itself through
     * setCurrentPlaylist, while the intent carries only file names and resource ids.
     */
    private static final String EXPAND_PLAYLIST_ACTION = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.action.SAVE";

    /**
     * Replies from the playlist manager, received by PlaylistManagerReceiver, which onStart
     * registers with the LocalBroadcastManager under exactly these five actions.
     */
    private static final String PLAYLIST_LOADED_BROADCAST  = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST   = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST             = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.broadcast.ERROR";

    // Context menu group IDs for audio list
    //======================================================================
    private static final int SET_RINGTONE_MENU_ID     = 1;
    /**
     * Each context menu entry uses one of these values as its group id and the track position as
     * its item id, so onContextItemSelected switches on the group to pick the action and reads the
     * item id to find the track.
     */
    private static final int SET_NOTIFICATION_MENU_ID = 2;
    private static final int SET_ALARM_MENU_ID        = 3;
    private static final int SHARE_TRACK_MENU_ID      = 4;
    private static final int TRACK_INFO_MENU_ID       = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_ID = 11;
    private static final int DOWNLOAD_ONLY_MENU_ID    = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ID  = 13;
    private static final int PLAY_TRACK_MENU_ID       = 14;
    private static final int RESUME_TRACK_MENU_ID     = 15;
    private static final int PAUSE_TRACK_MENU_ID      = 16;
    private static final int STOP_TRACK_MENU_ID       = 17;
    private static final int RESTART_TRACK_MENU_ID    = 18;
    private static final int REMOVE_DOWNLOADED_MENU_ID = 19;

    // Dialog IDs
    //======================================================================
    static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the managed dialog API: showDialog(PROGRESS_DIALOG_ID) shows a spinner, and its
     * onPrepareDialog starts the track info fetch; the result later opens TRACK_INFO_DIALOG_ID.
     * They are not the same numbering as the request codes below.
     */
    static final int PROGRESS_DIALOG_ID = 3;

    // Member fields
    //======================================================================
    private int toolbarColor;
    /**
     * Colors applied with SRC_IN filters to the control icons and texts: activeTint for enabled
     * controls and modes, inactiveTint for disabled modes. applyToolbarColors replaces them when a
     * color is given or the toolbar theme resolves.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBindPending is set just before
     * bindService so onStart and playTrackAt do not bind twice while the connection is pending.
     * onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists, so
     * onCreateOptionsMenu can start the animation once it finds the item; stopRefreshAnimation
     * clears it. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it becomes true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the track info dialog until its OK button or cancel
     * clears it; onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;

    /**
     * The track whose info is being fetched. Set before showDialog(PROGRESS_DIALOG_ID) and cleared
     * when the fetch ends or is cancelled; it is parcelled into the bundle, and a non-null value
     * makes onCreate treat track info as pending.
     */
    AudioItem gettingTrackItem;

    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by differsFromLastBad: when they match, no metadata fetch
     * is started and empty stream info is shown. volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the last text passed to setTrackTitle, set even when the title view is missing.
     * Several places compare it with the no_track string to decide whether to replace or clear the
     * title.
     */
    private String statusText;

    // Properties set from resources
    //======================================================================
    int appNameId = -1;

    // Ringtone permission
    private int pendingRequestCode = -1;
    /**
     * Hold the sound request (REQUEST_SET_RINGTONE, _NOTIFICATION_SOUND or _ALARM_SOUND) and the
     * track position while a permission dialog or the system settings screen is open. -1 in either
     * means nothing is pending; every path that finishes or abandons a request sets both back to
     * -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * 50 is the startActivityForResult code for the write-settings screen, handled in
     * onActivityResult. Codes 1 to 3 are used as requestPermissions codes and also choose the
     * sound type, so onRequestPermissionsResult can map the result straight to a RingtoneManager
     * type.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Member fields
    //======================================================================
    private Playlist playlist;

    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager serviceHandle;

    private SeekBar seekBar;
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Gate both which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean shareActionEnabled = true;

    /**
     * The visibility the blink runnable applies next to the current-time view; it flips on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts onto that thread's looper;
     * showTrackInfo and the track info error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Started by the cache service connection callback and cancelled in onStop, so a finishing run
     * does not redraw the list after the activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Below API 23 (M) there is no runtime write-settings permission, so the method returns true;
     * from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First stage of setting a sound when system settings cannot be written: it stores the
     * request, explains why, and on OK opens the system screen for this package. onActivityResult
     * continues with the same pendingRequestCode and pendingTrackIndex; Cancel, any other button
     * and dismissing the dialog drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is opened for this package's URI so the user lands on
                                // the toggle for this app.
                                intent.setData(Uri.parse("package:com.dev.app.najwa.karam"));
                                startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second stage, reached once settings can be written: checks WRITE_EXTERNAL_STORAGE. Without
     * it, a rationale dialog or a direct request goes out with requestCode as the permission
     * request code, and onRequestPermissionsResult finishes the job; pending values stay set until
     * then. With it, setAsSound runs now.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only when the platform says the user denied the
            // permission before; otherwise the system prompt appears straight away.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch(which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Audio373514.this,
                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission is already held, so act now. trackIndex is passed to setAsSound as the
            // track index; the sound type comes only from requestCode. An unknown code sets
            // nothing.
            switch(requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

   }

   /**
    * One listener serves both buttons and tells them apart by the which argument; the cancel
    * listener covers back presses and touches outside, which call neither button.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
   }

    /**
     * Results for request codes 1..3 act on pendingTrackIndex, the track position stored before
     * asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked because each request asks for one permission. A
        // denial or an empty result (an interrupted request) sets nothing. For codes 1 to 3
        // pending values are cleared here whatever the outcome, so a later result cannot reuse
        // them.
        switch(requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // On return from the write-settings screen the permission is checked again rather than
        // trusting resultCode. If granted and a request is still pending, it moves on to the
        // storage permission stage, which clears or keeps the pending values.
        if(requestCode == REQUEST_MODIFY_SETTINGS)
        {
            if (!canWriteSettings())
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            else
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
        }
        // Called for every request code, including REQUEST_MODIFY_SETTINGS, so the superclass
        // still sees all results.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio373514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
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
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        // audio_main must contain the recycler, and may contain the music_controls stub and the
        // control buttons that onCreate looks up.
        setContentView(R.layout.audio_main);

    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate presumably calls setContentView, because the view lookups below depend on
        // the layout already being set.
        super.onCreate(savedInstanceState);

        // Must be set here because onStart, which always follows onCreate, registers the receivers
        // with it, and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373514_activity_title);

        // The controls stub is inflated at once. setInflatedId(NO_ID) lets the inflated layout
        // keep its own id, so later findViewById calls for the buttons and time views find its
        // children.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are only wired to onClick. Each lookup is null-checked, so a layout
        // without a button still works.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleModeButton != null)
        {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatModeButton != null)
        {
            repeatModeButton.setOnClickListener(this);
        }

        // Unlike the buttons, recyclerView is used without a null check here, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved. The app name's id is used in share text.
        if(appNameId == -1)
        {
            appNameId = AppResources.getAppNameId(this);
        }

        // True while track info is shown or still being fetched.
        boolean trackInfoPending;
        // Restores track info and title state. A parcelled gettingTrackItem counts as pending info
        // even if the dialog was not showing, which later picks a maximum playlist age of 0
        // instead of one day.
        if(savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(gettingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The title is pushed into the view at once so the restored text appears before any
            // service update arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            expandablePlaylist = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        if(launchIntent != null)
        {
            // -1 when the extra is missing; a value of 0 or more asks to start that track once the
            // playlist and service are ready.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);

        }
        autoPlayFirstTrack = false;

        // When the playlist manager is not busy, an expandable playlist is requested from it and a
        // plain one is built here from resource arrays. When it is already loading or expanding,
        // nothing is requested: the running job's broadcast will deliver the playlist.
        if (!(Audio373514_PlaylistManager.isLoadingOrExpanding(this)))
        {
            expandablePlaylist = Playlist.isExpandable(this, R.array.Audio373514_track_types, R.array.Audio373514_track_files);
            if(expandablePlaylist)
            {
                needRefreshAction = true;
                // maxAge is ONE_DAY_MILLISECS (86,400,000) only when no track info dialog is
                // showing or pending, and 0 otherwise; it travels as the MAX_AGE_MILLISECS extra
                // to the manager.
                long maxAge = 0;
                if(!showingTrackInfo && !trackInfoPending)
                {
                    maxAge = ONE_DAY_MILLISECS;
                }
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                // The key, load mode, modes and class-name id match what expandPlaylist uses, so a
                // built and an expanded playlist are configured alike. Play order and repeat mode
                // come from PREF_NAME.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio373514/playlist_841748_532887_373514";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio373514_track_files,
                        R.array.Audio373514_track_titles, R.array.Audio373514_track_descriptions,
                        R.array.Audio373514_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                // audioService is null on a fresh instance here, since only onServiceConnected
                // sets it, so the auto-play part of refreshPlaylistView is skipped and
                // onServiceConnected handles autoPlayTrack instead.
                refreshPlaylistView();
            }
        }
        else
        {
            // A new instance computes the expandable flag itself; a recreated one already took it
            // and needRefreshAction from the bundle.
            if(savedInstanceState == null)
            {
                needRefreshAction = expandablePlaylist = Playlist.isExpandable(this, R.array.Audio373514_track_types, R.array.Audio373514_track_files);
            }
            // The options menu does not exist yet, so startRefreshAnimation only records the
            // request in startProgressWhenReady for onCreateOptionsMenu.
            if (Audio373514_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        //
        // Set the stream so the device hardware volume keys control it
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // getSystemService(WINDOW_SERVICE) is cast and used directly; only the display is
        // null-checked.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors to take the tint from the toolbar theme; onToolbarSwatchReady
        // may later call it again with a real color.
        applyToolbarColors(-1);
    }
    @Override
    protected void onStop()
    {
        // Undoes onStart in reverse: saves an expandable playlist unless the manager is already
        // saving or expanding one, stops the cache sync, unbinds both services and unregisters all
        // three receivers.
        super.onStop();

        if(expandablePlaylist && !(Audio373514_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is also unbound, because bindService was already called. Both flags are
        // reset so the next onStart binds again. audioService itself is left set; only onDestroy
        // clears it.
        if(serviceBound || serviceBindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // cacheBound holds bindService's return value from onStart, so a failed bind is not
        // unbound here.
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are dropped so the next access looks them up again; the
        // progress updater stops rescheduling while seekBar is null. stopRefreshAnimation also
        // clears startProgressWhenReady.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position and the playlist state each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed on restart. If the manager reports EXPANDED the
        // playlist is expanded again and the method returns; if SAVED it is reloaded unless
        // younger than a day; other statuses leave it as is.
        super.onRestart();
        if(expandablePlaylist)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio373514_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Sets retainingInstance before returning the superclass's object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The in-progress item is stored only when a fetch is running, which makes onCreate treat
        // track info as pending.
        if(gettingTrackItem != null)
        {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // While the dialog is open the scroll offset is read live from its ScrollView; otherwise
        // no offset is written and onCreate's getInt falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, expandablePlaylist);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }


    /**
     * Runs on each successful bind. It takes the service out of the binder, refreshes the
     * controls, starts the blink if our playlist is paused, reconciles the playlist with the
     * service, honors any auto-play request and updates the mode icons.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            // When the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance and gives it to the adapter. A different non-empty
            // playlist is left alone. A missing or empty one receives ours.
            if(playlist != null && audioService != null)
            {
                Playlist existingPlaylist = audioService.getPlaylist();
                if(existingPlaylist != null && existingPlaylist.size() != 0)
                {
                    if(playlist.isSameAs(existingPlaylist))
                    {
                        // update track titles
                        playlist = existingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // A specific track wins over first-track auto-play; both requests are cleared
                // after one use so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Once connected, the cache service switches to "audio_cache.dat", is asked to load
            // "Audio373514_cache.dat", and a CacheSyncTask reconciles the cache records with the
            // playlist on a background thread.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio373514_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clears cacheBound and serviceHandle; audioCacheService keeps its reference.
            cacheBound = false;
            serviceHandle = null;
        }
    };


    /**
     * Toggles the current-time view while paused; stopTimeBlink leaves it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the playlist's current index even when the service is not bound, so the list shows the
     * choice. It returns early when the adapter has no item at pos or the service is missing.
     * Otherwise it hands the playlist to the service and starts the play action with the index as
     * an extra.
     */
    void playTrackAt(int pos)
    {
        //
        // Set the playlist.
        //
        if(playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if(adapter != null)
        {
            trackItem = adapter.getItem(pos);
        }
        if (trackItem == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);

        // Start the service.
        Intent startIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        // The index travels in the intent, while the service's startPosition field was just reset to
        // 0.
        startIntent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", pos);

        startService(startIntent);

        // Clearing the cached title view forces refreshPlaybackUi to take the title from the
        // service, since its check treats a null trackTitleView as a reason to update;
        // setTrackTitle then looks the view up again.
        trackTitleView = null;

        // If the service is not bound yet it is bound with the same intent, and onServiceConnected
        // refreshes the UI once the connection is made.
        if(!serviceBound)
        {
            serviceBindPending = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }

    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }
    /**
     * The stored name goes through valueOf, which throws for a name that is not a RepeatMode
     * constant. result stays null only when prefs is null; then the playlist, the service, and
     * finally OFF supply the mode, in that order.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String repeatModeName = prefs.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if(result == null)
        {
            if(playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }
    /**
     * Keeps the service, the playlist, the icon and the stored preference in step; commit writes
     * synchronously. The toast appears only for a non-empty msg, so option menu choices, which
     * pass null, are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * OFF and any other value show the plain repeat icon with inactiveTint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both with activeTint. A missing indicator
     * view skips everything.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatModeImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private Playlist.PlayOrder getShuffleMode()
    {
        Playlist.PlayOrder result = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String playOrderName = prefs.getString(PLAYLIST_MODE_PREF,
                                                    Playlist.PlayOrder.SEQUENTIAL.name());
            result = Playlist.PlayOrder.valueOf(playOrderName);
        }

        if(result == null)
        {
            if(playlist != null)
            {
                result = playlist.playOrder;
            }
            else if(audioService != null)
            {
                result = audioService.getPlayOrder();
            }
            else
            {
                result = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable the button has; SEQUENTIAL and any
     * other value reset the drawable to the shuffle icon with inactiveTint.
     */
    private void updateShuffleIcon(Playlist.PlayOrder shuffleMode)
    {
            ImageButton play_order_button = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (play_order_button != null)
            {
                switch (shuffleMode)
                {
                    case SHUFFLE:
                        play_order_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                        break;
                    case SEQUENTIAL:
                        play_order_button.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        play_order_button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        play_order_button.setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        play_order_button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets the order on the activity's playlist and shuffles it for SHUFFLE. The service's
     * playlist gets the same order, and is shuffled only when there is no activity playlist or
     * hasSameOrder reports that its order differs from the activity playlist. The choice is stored
     * in PREF_NAME.
     */
    private void setPlaylistMode(Playlist.PlayOrder playOrder, String msg)
    {
        if(playlist != null)
        {
            playlist.playOrder = playOrder;
            if(playOrder == Playlist.PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if(audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if(audioPlaylist != null)
        {
            audioPlaylist.playOrder = playOrder;
            if(playOrder == Playlist.PlayOrder.SHUFFLE && (playlist == null ||
                                                            !audioPlaylist.hasSameOrder(playlist)))
            {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(playOrder);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF, playOrder.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Writes the first fully visible row, NO_POSITION becoming 0 when no row is fully visible,
     * and, when a playlist exists, its playback state name and current index. It goes to
     * getPreferences, not getPrefs, and does nothing without a layout manager.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }
            SharedPreferences prefs  = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(FIRST_VISIBLE_ITEM_PREF, pos);
                    if(playlist != null)
                    {
                        editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_INDEX_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * "Audio373514_playlist.json". The reply comes as PLAYLIST_EXPANDED_BROADCAST or
     * ERROR_BROADCAST, and the refresh animation runs until PlaylistManagerReceiver stops it.
     */
    private void expandPlaylist()
    {
        // Call the service to expand the playlist
        Intent expandIntent = new Intent(EXPAND_PLAYLIST_ACTION, null,
                getApplicationContext(), Audio373514_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio373514/playlist_841748_532887_373514";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        // The playlist template travels through the manager's static setter, not the intent, so it
        // must be set before startService; the intent carries only resource ids and the file name.
        Audio373514_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373514_track_files);
        expandIntent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373514_track_titles);
        expandIntent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373514_track_descriptions);
        expandIntent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373514_track_types);
        expandIntent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373514_playlist.json");
        expandIntent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }


    /**
     * Hands the current playlist, which may be null before one is loaded, to the manager through
     * its static setter and asks it to save to the same JSON file that load and expand use.
     */
    private void savePlaylist()
    {
        // Call the service to save the playlist
        Intent saveIntent = new Intent(SAVE_PLAYLIST_ACTION, null,
                this, Audio373514_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373514_playlist.json");
        Audio373514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED_BROADCAST, or PLAYLIST_NOT_LOADED_BROADCAST, which
     * the receiver turns into a call to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, this,
                    Audio373514_PlaylistManager.class);
        String filename = "Audio373514_playlist.json";
        loadIntent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called right after the field playlist is set to newPlaylist, so the isEqualTo check
        // compares the service's playlist with the new one. An equal playlist is handed over as
        // is. A different one that is not isSameAs the new one is left in the service untouched,
        // and the method returns.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // prepareComparison is called before isEqualTo runs, and the comparison relies on
                // that order.
                Playlist.prepareComparison();
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept when its item matches the service's current
                    // item. Otherwise the current item is looked up in the new playlist, then by
                    // URL. Example: service index 3 holding item A while A is playing keeps 3; if
                    // B is playing and sits at 5 in the new list, 5 is used; not found gives -1,
                    // which is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even an equal
                // one, so the new list shows whether a track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Fields shown by the track info dialog. setStreamTrackInfo fills them for live streams; they
     * are package-private, saved and restored through the bundle, and onPrepareDialog shows only
     * the non-empty ones.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int trackInfoScrollY;

    /** Drops the finished fetch; the tag result and the asset-open failure call it. */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** New fields are shown from the top of the track info. */
    void fillTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    /**
     * A null URL counts as not differing, so no metadata fetch starts for it.
     */
    private boolean differsFromLastBad(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks the file
     * at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * With stream info, the title becomes the item title, two line separators and the song title
     * when one is present, e.g. "Radio" and "Song" give "Radio\n\nSong". The stream text lists
     * status, current and unique listeners, peak, maximum and bitrate on five lines. Without info
     * only the item title and description remain.
     */
    private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        if(info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Status reads online for any non-zero online value. The listener counts and the
            // bitrate fill the string resources in this order.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so sections left from an earlier track do not show
        // for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state on the calling thread, then posts the dialog work to the handler:
     * remove the progress dialog, fill the fields, scroll to the top and show the track info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * With the managed dialog API each id's dialog is created once and reused until removeDialog;
     * onPrepareDialog refreshes its content before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case PROGRESS_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner stops the running fetch and removes the dialog,
                        // so the next request builds a fresh one. With no task running it does
                        // nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text when its field is non-empty, and hides all three otherwise. An
                // empty or null title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied only when a description is shown.
                            // It is posted because ScrollView.scrollTo clamps to the content
                            // height, which is known only after the new text is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case PROGRESS_DIALOG_ID:
            {
                // Preparing the spinner starts the fetch for gettingTrackItem. Live streams get a
                // metadata fetch unless their URL equals lastBadHtml, in which case empty info is
                // shown. Assets are read through a file descriptor; other tracks are fetched by
                // URL. Each started path returns early.
                final AudioItem trackItem = gettingTrackItem;
                if(trackItem != null)
                {
                    if(trackItem.source.isLive())
                    {
                        if(differsFromLastBad(trackItem.url))
                        {
                            gettingTrackItem = trackItem;

                            MetadataFetchTask streamTask = new MetadataFetchTask(new Audio373514_ShoutcastInfoCallback(this, trackItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.url});
                            return;
                        }
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        return;
                    }

                    gettingTrackItem = trackItem;
                    TrackInfoCallback listener = new Audio373514_TrackInfoResult(this, trackItem);
                    if(trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String url = trackItem.url;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder plus "/" plus the URL, or the
                            // URL alone when the folder is null or empty: folder "audio" and URL
                            // "a.mp3" give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // item's own details are shown instead of failing silently.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio373514_ItemInfoDisplay(this, trackItem));
                            }
                            return;
                        }
                    }
                    StreamInfoTask fetchTask = new StreamInfoTask(listener);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{trackItem.url});
                    return;
                }
                // Could not get audio item
                if(handler != null)
                {
                    handler.post(new Audio373514_TrackInfoFailure(this));
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace its text rather than queue behind
     * each other. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Both time setters look their view up once and cache it; a layout without the view simply
     * skips the update.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar and the current time text, looking the seek bar up again when onStop has
     * cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False when either the service or the playlist is missing; otherwise it asks whether our
     * playlist isSameAs the one the service holds.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }
    /**
     * The seek bar is always looked up again, since onStop clears it. When the service plays our
     * playlist the bar is enabled and synced; otherwise every control shows the idle no-track
     * state and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // title has been set, or the title is the no_track text, so a text set
                    // elsewhere, such as an error message, is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }


                    // -1 from the service means no position or duration is known, and the view
                    // shows "0:00" for it.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // Starts the once-per-second progressUpdater chain, which reposts itself
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only changes made by the user seek, and only while the service still
                        // plays our playlist; the time text follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });


                this.updatePlayPauseButtons(audioService.isPlaying());

            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private void updatePlayPauseButtons(boolean playing)
    {
            // A playing service counts only when it plays this playlist. Exactly one of the two
            // buttons is visible: pause while playing, play otherwise.
            playing = playing && isPlayingCurrentPlaylist();
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null)
            {
                if (playing)
                {
                    playButton.setVisibility(View.GONE);
                } else
                {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            // Show the pause button
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null)
            {
                if (playing)
                {
                    pauseButton.setVisibility(View.VISIBLE);
                } else
                {
                    pauseButton.setVisibility(View.GONE);
                }
            }

    }

    /**
     * With -1, the tint becomes the primary text color of the toolbar overlay theme; if no such
     * theme resolves, activeTint keeps its value. inactiveTint starts equal to activeTint and,
     * when the theme resolves, becomes its secondary text color with activeTint as the fallback.
     */
    private void applyToolbarColors(int color)
    {
        // -1 means no color was given; take it from the toolbar theme
        if(color == -1)
        {
            int overlayThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(overlayThemeRes != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFor(this, overlayThemeRes));
                activeTint = color;
            }
        }
        else
        {
            activeTint = color;
        }

        inactiveTint = activeTint;

        int overlayThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if(overlayThemeRes != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFor(this, overlayThemeRes), activeTint);
        }
        applyDynamicToolbarColors();
    }
    @Override
    protected void onToolbarSwatchReady(int invertedColor, int color)
    {
        // -1 means no inverted color; then the controls' background is left as it is, and the
        // normal color is passed on for the tints.
        if(invertedColor != -1)
        {
            toolbarColor = invertedColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(color);
    }

    /**
     * Buttons and times get activeTint, while the shuffle and repeat indicators are set to
     * inactiveTint; updateModeIcons later tints whichever mode is on with activeTint.
     */
    private void applyDynamicToolbarColors()
    {
            ImageView play_button =  (ImageView) findViewById(R.id.play);
            if(play_button != null)
            {
                play_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
            ImageView pause_button =  (ImageView) findViewById(R.id.pause);
            if(pause_button != null)
            {
                pause_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }


            TextView title_view = (TextView) findViewById(R.id.track_title);
            if(title_view != null)
            {
                title_view.setTextColor(activeTint);
            }

            TextView time_current_view = (TextView) findViewById(R.id.time_current);
            if(time_current_view != null)
            {
                time_current_view.setTextColor(activeTint);
            }

            ImageView prev_button =  (ImageView) findViewById(R.id.prev);
            if(prev_button != null)
            {
                prev_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
            ImageView next_button =  (ImageView) findViewById(R.id.next);
            if(next_button != null)
            {
                next_button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }


            ImageView shuffle_enabled_view = (ImageView) findViewById(R.id.indicator_shuffle);
            if(shuffle_enabled_view != null)
            {
                shuffle_enabled_view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }

            ImageView repeat_enabled_view = (ImageView) findViewById(R.id.indicator_repeat);
            if(repeat_enabled_view != null)
            {
                repeat_enabled_view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }

            TextView duration_view = (TextView) findViewById(R.id.time_total);
            if(duration_view != null)
            {
                duration_view.setTextColor(activeTint);
            }
    }

    /**
     * Starts the timer whose runnable toggles the current-time view; used while our playlist is
     * paused.
     */
    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink()
    {
        // Stops only when the time view has been found, then leaves it visible so it does not stay
        // hidden after the blink ends.
        if (blinkTimer != null && currentTimeView != null) // Stop blinking
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // A null service or seek bar ends the chain, so it stops after onStop or onDestroy
            // clears them, and also once the service stops playing.
            if(audioService == null)
            {
                return;
            }
            if(seekBar != null)
            {
                int position = audioService.getPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };



    /**
     * statusText is updated even when the view is missing, so the text is still saved in the
     * bundle and can be shown later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    /**
     * Builds "title (album, artist, year)" using only the parts present, then appends the URL when
     * the item is shareable, and wraps the whole in listening_to. Example: title "Song", no album,
     * artist "X", year "1999", shareable URL "u" gives "Song (X, 1999) u". Without a title only
     * the URL is used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                text = title;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if(hasAlbum)
                    {
                        text += album;
                        if(hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if(hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        if(hasArtist)
                        {
                            text += artist;
                            if(hasYear)
                            {
                                text += ", " + year;
                            }
                        }
                        else if(hasYear)
                        {
                            text += year;
                        }
                    }
                    text += ")";
                }
                if(item.isShareable())
                {
                    text += text.length() > 0 ? " " : "";
                    text += item.url;
                }

            }
            else
            {
                String url = item.url;
                if(url != null && url.length() > 0)
                {
                    text = item.url;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop go to the service as start
     * intents with its own action strings. Prev and next go to the service only while it plays our
     * playlist; otherwise they move the playlist's selection locally and redraw the list.
     */
    @Override
    public void onClick(View clickedView)
    {
        if(clickedView != null)
        {
            if (clickedView.getId() == R.id.play)
            {
                // Without a bound service the play button does nothing. The index sent is the
                // playlist's current index, or 0 with no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                            audioService.getClass());
                    startIntent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (clickedView.getId() == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(startIntent);

                }
            }
            else if (clickedView.getId() == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(startIntent);
                }
            }
            else if(clickedView.getId() == R.id.prev)
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent); //select previous track
                }
                else if(playlist != null)
                {
                    playlist.previous(); //select previous track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(clickedView.getId() == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent); //select next track
                }
                else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(clickedView.getId() == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each step with a toast.
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(clickedView.getId() == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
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
     * Gives "audio_event", the lower-cased activity type plus "_event".
     */
    private static String getAnalyticsEventName()
    {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row not yet bound, are ignored.
        if(position < 0)
        {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid position, each with the action as group id and the
        // position as item id. The track info entry needs a readable item, and the ringtone entry
        // also needs telephony.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(SET_RINGTONE_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled)
            {
                menu.add(SET_NOTIFICATION_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled)
            {
                menu.add(SET_ALARM_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled)
            {
                menu.add(SHARE_TRACK_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onStart()
    {
        // Binds the audio service unless already bound or pending, binds the cache service,
        // registers the three local receivers once each, and shows the current playback state.
        // Until the service connects, refreshPlaybackUi shows the idle state.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent startServiceIntent = new Intent("com.dev.app.najwa.karam.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
        {
            // cacheBound takes bindService's result at once, so a failed bind stays false and is
            // tried again on the next onStart.
            cacheBound = bindService(new Intent("com.dev.app.najwa.karam.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this app's process, which is
        // where the audio service, the ringtone service and the playlist manager send theirs.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.najwa.karam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.najwa.karam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.najwa.karam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            intentFilter.addAction(PLAYLIST_SAVED_BROADCAST);
            intentFilter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            intentFilter.addAction(ERROR_BROADCAST);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }


        refreshPlaybackUi();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track info fetch and drops the service reference before the
        // superclass tears the activity down.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int selectedId;

        // Checks the submenu entries that match the stored modes. Any play order other than
        // SEQUENTIAL checks shuffle_mode_on; any repeat mode other than ONE_TRACK or ALL_TRACKS
        // checks repeat_mode_off.
        MenuItem playOrderMenu = menu.findItem(R.id.shuffle_mode);
        if(playOrderMenu != null)
        {
            SubMenu playOrderSubmenu = playOrderMenu.getSubMenu();
            if(playOrderSubmenu != null)
            {
                Playlist.PlayOrder playOrder = getShuffleMode();
                selectedId = R.id.shuffle_mode_on;
                if(playOrder == Playlist.PlayOrder.SEQUENTIAL)
                {
                    selectedId = R.id.shuffle_mode_off;
                }
                MenuItem item = playOrderSubmenu.findItem(selectedId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenu != null)
        {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if(repeatModeSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                selectedId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatModeSubmenu.findItem(selectedId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        // The share item is pinned to the action bar with its icon when enabled and removed
        // otherwise.
        if(shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and its reference lets the
        // refresh animation run; a request made before the menu existed is replayed here. The
        // reference is null when the menu has no refresh item.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private MenuItem refreshMenuItem = null;


    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track position; -1 means the item is not one of ours, so it goes
        // to the superclass. Recognized groups return true, unknown groups go to the superclass.
        int position = menuItem.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem trackItem;
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            case TRACK_INFO_MENU_ID:
            {
                // Only records the item and shows the spinner; onPrepareDialog for
                // PROGRESS_DIALOG_ID starts the actual fetch.
                if (playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        gettingTrackItem = trackItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }
            // The three sound entries share the same flow: write settings first, through the
            // system screen if needed, then the storage permission, then setAsSound with the
            // request code's type.
            case SET_RINGTONE_MENU_ID:
                if(ringtoneMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case SET_NOTIFICATION_MENU_ID:
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case SET_ALARM_MENU_ID:
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case SHARE_TRACK_MENU_ID:
            {
                if(shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if(this.playlist != null)
                    {
                        trackItem = this.playlist.getItem(position);
                        if(trackItem != null)
                        {
                            // The fallback to the app name applies only when the built text is
                            // empty.
                            String shareText = buildNowPlayingText(trackItem);
                            if(shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case DOWNLOAD_AND_PLAY_MENU_ID:
            {
                // Only downloadable, non-live tracks qualify. A PLAY intent for AudioService, with
                // the index, playlist id, manager prefix, title and a PendingIntent that reloads
                // the playlist, is wrapped in a PendingIntent that the cache service fires when
                // the download ends.
                if(playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    if(trackItem != null && trackItem.isDownloadable()
                                      && !(trackItem.source.isLive()))
                    {
                        // Fresh request codes from RequestCodes.next() keep the two PendingIntents
                        // apart; with flags 0 a matching older PendingIntent would be returned
                        // with its old extras.
                        int onDownloadedRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playTrackIntent = new Intent("com.dev.app.najwa.karam.audio.action.PLAY", null,
                                this, AudioService.class);
                        playTrackIntent.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", position);
                        playTrackIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                        {
                            playTrackIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playTrackIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio373514_PlaylistManager.getKeyPrefix());

                        if(title != null && !title.isEmpty())
                        {
                            playTrackIntent.putExtra("com.dev.app.najwa.karam.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio373514_PlaylistManager.createLoadIntent(this, "Audio373514_playlist.json");
                        playTrackIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent onDownloadedIntent = PendingIntent.getService(this, onDownloadedRequestCode, playTrackIntent, 0);
                        if(onDownloadedIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the download is
                            // sent as a DOWNLOAD start intent with the same URL and the autoplay
                            // PendingIntent.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.url, false, true,
                                        onDownloadedIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT", onDownloadedIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_ONLY_MENU_ID:
            {
                if(playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    if(trackItem != null && trackItem.isDownloadable()
                            && !(trackItem.source.isLive()))
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.downloadFile(trackItem.url);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD_MENU_ID:
            {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if(playlist != null && audioCacheService != null)
                {
                    trackItem = playlist.getItem(position);
                    if(trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            }
            case PLAY_TRACK_MENU_ID:
            case RESUME_TRACK_MENU_ID:
            {
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case PAUSE_TRACK_MENU_ID:
                // Pause and stop act only when the service plays our playlist and the chosen row
                // is its current track, so a menu on another row cannot stop the playing track.
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case STOP_TRACK_MENU_ID:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case RESTART_TRACK_MENU_ID:
                // For the current track the service seeks to 0 and the cached progress is zeroed;
                // for any other track only the cached progress is zeroed, which needs the cache
                // service. The list is redrawn only when something changed.
                if(audioService != null && playlist != null)
                {
                    boolean restarted = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        restarted = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        restarted = true;
                    }
                    if(restarted)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case REMOVE_DOWNLOADED_MENU_ID:
            {
                if(playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    if(trackItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.delete(trackItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", trackItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist or valid
     * item, the track is a live stream, or a ringtone is requested on a device without telephony.
     * Otherwise SetRingtoneService receives the item, folder and RingtoneManager type.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if(mounted)
        {
            if (playlist != null)
            {
                AudioItem trackItem = null;
                if(playlist.isValidIndex(index))
                {
                    trackItem = playlist.getItem(index);
                }
                if (trackItem != null)
                {
                    if(trackItem.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_ITEM", trackItem);
                    setRingtoneIntent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name, alarm being the initial choice; any other
     * type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int soundTypeNameId = R.string.alarm_sound;
        switch(type){
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(soundTypeNameId);
    }

    private boolean hasTelephony()
    {
        // true when no TelephonyManager is available; false only when it reports PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null)
        {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Brings the cache records in line with the files on disk and with the service's playback
     * state, running doInBackground off the UI thread and reading the activity's fields from
     * there. The result is a Boolean telling onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        // AsyncTask methods
        //------------------------------------------------------------------------------------------

        @Override protected final Object doInBackground( Object[] params )
        {
            boolean updated = false;
            if(playlist != null && audioCacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if(audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // active item and isActivePlaylist is false, so no row gets a live playback
                    // state below.
                    boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem activeItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.url;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if (audioCacheService.isTracked(itemUrl)) // if we're managing the url (if it is in the cache)
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemUrl);
                                // A record marked downloaded loses that mark when caching is off
                                // or its file is gone. A record in DOWNLOADED state without the
                                // mark is marked cached when the file exists with caching on, and
                                // reset to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingEnabled && cachedFileExists(cacheItem.fileName)))
                                    {
                                        // Cache settings may have been changed, or the user may have deleted the file
                                        audioCacheService.setCached(itemUrl, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setCached(itemUrl, true);
                                    } else
                                    {
                                        audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading. A PLAYING or STREAMING record on any track other
                                // than the active one is set to STOPPED.
                                if (autoDownloadEnabled && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !(item.source.isLive()))
                                    {
                                        audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isActiveItem))
                                {
                                    audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The active track's state follows the service: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other state
                            // leaves the record unchanged. Each update marks the run as changed,
                            // so the list is redrawn on every run while a track plays or is
                            // paused.
                            if(isActivePlaylist && isActiveItem)
                            {
                                CacheItem.CacheState newState;
                                if(audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if(!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(itemUrl, newState);
                                updated = true;
                            }
                        }
                    }

                }
                else
                {
                    // Without the audio service only the file checks run; no playback states are
                    // touched.
                    int count = playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.url;
                            if (audioCacheService.isTracked(itemUrl)) // if we're managing the url (if it is in the cache)
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded)
                                {
                                    if (cachingEnabled && cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    // Cache settings may have been changed, or the user may have deleted the file
                                    audioCacheService.setCached(itemUrl, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cachingEnabled && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setCached(itemUrl, true);
                                    } else
                                    {
                                        audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override protected final void onCancelled()
        {
        }

        @Override protected final void onPostExecute( Object result )
        {
            Boolean updated = (Boolean)result;
            // A cancelled task leaves the list alone, which matters because onStop cancels it.
            if(!isCancelled() && updated && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for state, position, now-playing text, track and error
            // broadcasts from the audio service.
            String action = intent.getAction();
            // Ignore updates unless the service is playing the displayed playlist.
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.dev.app.najwa.karam.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName = intent.getStringExtra("com.dev.app.najwa.karam.extra.STATE");
                // valueOf throws for a null or unknown state name. Preparing shows the service's
                // title and the pause button and zeroes progress; Stopped resets progress, shows
                // play and clears any title except no_track; Playing runs a full refresh; Paused
                // shows play and starts the blink. The list is redrawn after any state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch(playbackState)
                {
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !(statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.dev.app.najwa.karam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dev.app.najwa.karam.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text is blanked when the
                // service is stopped and the title shows something other than no_track, matching
                // how the Stopped state clears the title.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dev.app.najwa.karam.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive( Context context, Intent intent )
        {
        }
    }




    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.dev.app.najwa.karam.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // updateService is decided before playlist changes: it is true when the service is
            // bound and holds no playlist or one that isSameAs the previous playlist. The loaded
            // playlist then takes the stored modes, is synced and shown, and is saved back through
            // the manager.
            if (PLAYLIST_LOADED_BROADCAST.equals(action))
            {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio373514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if(PLAYLIST_NOT_LOADED_BROADCAST.equals(action))
            {
                // When no saved playlist can be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();

            }
            else if(PLAYLIST_EXPANDED_BROADCAST.equals(action))
            {
                // Same handling as a load, without saving, since the expand request already asked
                // the manager to save. The refresh animation stops even when no playlist arrived.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist expandedPlaylist = Audio373514_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateModeIcons();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if(PLAYLIST_SAVED_BROADCAST.equals(action))
            {
            }
            else if(ERROR_BROADCAST.equals(action))
            {
                // The status name goes through valueOf, which throws for an unknown name. Only
                // ERROR_EXPANDING needs action, because only expanding runs the refresh animation.
                String status = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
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

    /**
     * With the refresh item known, a progress view replaces its icon; without it, the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the item's icon by removing the action view and drops any remembered request.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter the first time, with this activity as both item-click and context-menu
     * listener, and later only swaps its playlist. It then scrolls to the row saved by
     * savePlaybackState.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
        {
            return;
        }
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    Audio373514.this, playlist, R.layout.audio_list_row_audio373514));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs  = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int pos = prefs.getInt(FIRST_VISIBLE_ITEM_PREF, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }

        if(playlist != null && audioService != null)
        {
            // Auto-play happens only when the service is stopped, or paused on another playlist.
            // Example: autoPlayTrack 2 with the service paused on this same playlist starts
            // nothing, and the request is still dropped.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or paused on a different
                // playlist. The request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                // Without a pending first-track request the method returns here, leaving
                // autoPlayFirstTrack false as it was.
                if (!autoPlayFirstTrack)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        if(item.getItemId() == R.id.goto_current_track)
        {
            // Scrolls the list to the track the service plays from this playlist; the toast says
            // when there is none.
            if(isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex()))
            {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            }
            else
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            handled = true;
        }
        else if (item.getItemId() == R.id.refresh)
        {
            // Refresh saves the scroll position first, so refreshPlaylistView can scroll back to
            // it after the expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (item.getItemId() == R.id.repeat_mode_all)
        {
            // The repeat submenu entries are handled only when a playlist exists; otherwise they
            // fall through to the superclass.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (item.getItemId() == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (item.getItemId() == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if(item.getItemId() == R.id.share)
        {
            // With a service track, the share text is listening_to around the service's
            // now-playing text, unless that text is empty or no_track, followed by the URL when
            // the item is shareable. Otherwise the playlist's current item is formatted by
            // buildNowPlayingText; an empty result falls back to the app name.
            String shareText = "";
            if(audioService != null && audioService.hasTrack())
            {
                String currentTrackTitle = audioService.getNowPlayingText();
                if(currentTrackTitle != null && currentTrackTitle.length() > 0
                        && !(currentTrackTitle.equals(getString(R.string.no_track))))
                {
                    shareText = getString(R.string.listening_to, currentTrackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isShareable())
                {
                    if(shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += currentItem.url;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if(shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            handled = true;
        }
        else if (item.getItemId() == R.id.shuffle_mode_off)
        {
            // The shuffle entries leave handled false, so the superclass also sees these
            // selections.
            setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
        }
        else if (item.getItemId() == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
        }
        else if(item.getItemId() == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
    // Items not handled here, including unknown ids, go to the superclass.
    return handled || super.onOptionsItemSelected(item);
    }
}
