/*
 * Shows one playlist of audio tracks in a list with transport controls, drives playback through
 * AudioService and file caching through AudioCacheService, and keeps the screen in step with both.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded from or expanded into a JSON file by Audio373545_PlaylistManager, whose replies come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers, and onStop saves and undoes all of that. The service connections then hand
 * playlists over, start a background pass that reconciles cache states, and play any track
 * requested before the service was ready. User actions become service intents sent with
 * startService, the service reports back through AudioServiceReceiver, and shuffle and repeat
 * choices are stored in shared preferences and applied to both the local and the service playlist.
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
 * The activity itself is the click listener for the control buttons and the item-click and
 * context-menu listener that updateAdapter passes to PlaylistAdapter, so all list and button input
 * arrives in the methods below.
 */
public class Audio373545 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // The service binder used with bindService() to bind to the playback service.
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Runs once the bind from onStart or playTrack completes; it adopts the service, settles
        // which playlist object both sides use, then plays any track requested before the service
        // was available.
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through a reference whose get may yield null, which is
            // why later uses check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Refresh the current track info and other interface settings.
            refreshPlaybackState();
            
            // Blink the current time if this playlist's track is paused.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // Paused state is shown by blinking the current time; stopBlinking, called on the
                // Playing and Preparing broadcasts, ends it.
                if (blinkController != null) blinkController.start();
            }

            // While an expandable playlist is still loading, playlist is null and the service is
            // left untouched here; PlaylistManagerReceiver hands the playlist over once it is
            // loaded.
            if (playlist != null && audioService != null)
            {
                // Use the playlist currently bound to the service, if any.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's playlist if it is the same playlist.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Sharing the service's instance means the current index and playback
                        // state the service changes are what the list adapter shows, with no copy
                        // to keep in step.
                        playlist = servicePlaylist;

                        // The same pair of resets, startPosition to 0 and auto-start off,
                        // accompanies most points where this activity gives the service a playlist
                        // or a command.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Otherwise set the service to play the top-level playlist.
                else
                {
                    // Reached when the service holds no playlist or an empty one, so this
                    // activity's playlist becomes the service's.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // If auto-play was requested...
                if (autoPlayTrack >= 0)
                {
                    // autoPlayTrack comes from the launching Intent's "AutoPlayTrack" extra;
                    // resetting it to -1 and clearing pendingRefresh keeps updateAdapter from
                    // starting the same track a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }

                // Otherwise if a refresh was pending, play the first track.
                else if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are drawn from saved preferences rather than from either playlist, so
            // they match what getSavedShuffleMode and getSavedRepeatMode report everywhere else.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override public final void onServiceDisconnected(ComponentName arg0) {serviceBound = false;}
    };

    /**
     * True from onServiceConnected until onStop or a disconnect; playTrack checks it to decide
     * whether a fresh bind is needed.
     */
    private boolean serviceBound = false;

    // The service binder used with bindService() to bind to the cache service.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unlike the playback connection, cacheBound is usually already true here because
            // onStart stores the result of bindService; setting it again keeps it true after a
            // reconnect.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // switchFile runs before requestLoad, with two different file names; the sync task
            // started below then reads the states the service holds.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio373545_cache.dat");

            // With the cache service at hand, its states are brought in line with the files and
            // the playback service; onStop cancels the pass.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio373545.this;
            // The task reads host.playlist and host.cacheService on a background thread, so
            // cacheService must be assigned first; a new task is started on each connection.
            cacheSyncTask.execute();
        }
        
        @Override public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheService itself stays set here; onStop is where it is cleared.
            cacheSession = null;
        }
    };
    
    /**
     * Set from the return value of bindService in onStart, so it is true as soon as a bind is
     * requested, before the connection arrives; onStop relies on it to call unbindService.
     */
    private boolean cacheBound;
    
    // Never returns null.
    private String getNowPlayingText(AudioItem item)
    {
    	// Builds the title plus whichever of artist, album and year are present in parentheses,
    	// then appends the URL for shareable items. For example title "Song", artist "A", no
    	// album, year "1999" gives "Song (A, 1999)"; with album "B" as well it gives "Song (A, B,
    	// 1999)"; an item without a title shows only its URL.
    	String text = "";
        
    	if (item != null)
    	{
    		if (item.title != null && item.title.length() > 0)
    		{
    		    text = item.title;
    		    
    		    String artist = item.artist;
    		    String album = item.album;
    		    String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
    		    if (hasArtist || hasAlbum || hasYear)
    		    {
    		        // Each value after the first present one is preceded by ", ", so no leading
    		        // comma appears when artist or album is missing.
    		        text += " (";
    		    
    		        if (hasArtist)
    		        {
    		            text += artist;
    		            
    		            if (hasAlbum) text += ", " + album;
    		            if (hasYear) text += ", " + year;
    		        }
    		        
    		        else if (hasAlbum)
    		        {
    		            text += album;
    		            if (hasYear) text += ", " + year;
    		        }
                    
                    else if (hasYear) text += year;
                    
                    text += ")";
    		    }
    		    
                // Append the URI when the item has one to share.
                if (item.isShareable())
                {
                    if (text.length() > 0) text += " ";
                    text += item.url;
                }
    		}
    		
            // Handle items that have no title; just show the URI.
    		else if (item.url != null && item.url.length() > 0) text = item.url;
    	}
    	
    	// The text always goes through the listening_to format resource, even when it is still
    	// empty, so the result carries that resource's wording around it.
    	text = getString(R.string.listening_to, text);
        
        return text;
    }
    
    private final static String EVENT_TYPE = "Audio";
    /**
     * Lower-casing "Audio" and adding the suffix gives "audio_event".
     */
    private static String getEventName() {return EVENT_TYPE.toLowerCase() + "_event";}
    
    private static boolean initialized = true;
    
    // Listens for and handles notifications from the playback service.
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Each run flips the current time between visible and invisible; blinkController.start is
     * called when this playlist's playback is paused, and stopBlinking ends it with the time left
     * visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);

                // blinkVisible holds the state for the next run, so a later start may begin with
                // either visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Inflated by onCreateDialog for dialog 2; onSaveInstanceState reads its scroll view and
     * onPrepareDialog fills its fields.
     */
    private View trackInfoView;
    /**
     * Both receivers, like the playback receiver, are created and registered with the local
     * broadcast manager in onStart and unregistered and nulled in onStop; the null check in
     * onStart keeps them from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Decides whether the playlist comes from the PlaylistManager file or straight from resource
     * arrays, whether onStop saves it and whether onRestart reloads it; it survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;

    /*
        OnClickListener implementation.
    */
    @Override public void onClick(View v)
    {
        // Dispatches on the view id: play, pause and stop become service intents, prev and next
        // reach the service only when it plays this playlist, and the two indicators cycle the
        // saved modes.
        if (v != null)
        {
            int id = v.getId();
            
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before the play intent, so the
                    // TRACK_INDEX extra refers to this playlist's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = 0;
                    if (playlist != null) track = playlist.getCurrentIndex(); // Start with the last selected track.
                    i.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", track);
                    i.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
                    startService(i);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            
            else if (id == R.id.prev)
            {
                // If the top-level playlist is playing, defer to the service.
                if (isPlayingCurrentPlaylist())
                {
                    // isPlayingCurrentPlaylist has already proved audioService non-null, so it can
                    // be dereferenced here.
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                }
                
                // Otherwise just move the selection.
                else if (playlist != null)
                {
                    // With the service absent or on another playlist, only the local selection
                    // moves and nothing is played.
                    playlist.previous();
                    
                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                    // Rows are rebound so the new current index shows in the list.
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                }
                
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            else if (id == R.id.next)
            {
                // If the top-level playlist is playing, defer to the service.
                if (isPlayingCurrentPlaylist())
                {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                
                // Otherwise just move the selection.
                else if (playlist != null)
                {
                    // MANUAL is passed as the reason for this step.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                }
                
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            else if (id == R.id.indicator_shuffle)
            {
                // Only SEQUENTIAL switches to SHUFFLE; a saved SHUFFLE or any other order switches
                // back to SEQUENTIAL.
                Playlist.PlayOrder mode = getSavedShuffleMode();
                if (mode == Playlist.PlayOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                switch (mode)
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

    // The sound type request and the track position waiting for a permission; -1 when none is pending.
    private int pendingPermissionType = -1;
    /**
     * Set together by handleStoragePermission and requestWriteSettingsPermission and reset
     * together on each decline, cancel and completion, so both are -1 or both are set.
     */
    private int pendingPermissionItem = -1;

    /**
     * Second step of setting a sound, after the write-settings check: type 1, 2 or 3 selects
     * ringtone, notification or alarm, and position is the playlist index. With storage permission
     * already granted the sound is set at once; otherwise the type doubles as the permission
     * request code, which onRequestPermissionsResult maps back to the same sound type.
     */
    private void handleStoragePermission(final int type, final int position)
    {
        // Stored first because the requests below finish asynchronously and
        // onRequestPermissionsResult only receives the request code, not the position.
        pendingPermissionType = type;
        pendingPermissionItem = position;

        // Writing to external storage is required to set the sound.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Show a rationale dialog if needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog routes both buttons through one listener; only the positive
                // button goes on to the system request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio373545.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
                // Returning keeps the pending values alive for onRequestPermissionsResult, which
                // clears them after acting.
                return;
            }

            // Otherwise request permission without showing a rationale.
            ActivityCompat.requestPermissions(this, new String[]
                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Otherwise set the sound directly.
        switch (type)
        {
            // Types other than 1 to 3 set nothing but still clear the pending values below.
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Each added item's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes; groups 6, 1, 2, 3 and 4 are track info, ringtone,
     * notification sound, alarm sound and share.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            // Set the context menu header to the clicked item's title.
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // Only a resolved item gets its title as the header and a track info entry;
                // otherwise a generic header is shown.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // The ringtone entry needs both the flag and a phone radio, matching the refusal in
            // setAsSound on devices without one.
            if (ringtoneEnabled && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /*
        OnContextItemSelectedListener implementation.
    */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu, and -1 marks items not
        // built there, which go to the superclass.
        int track = item.getItemId();
        if (track == -1) return super.onContextItemSelected(item);

        // A case that ends in break still reaches the final return true, so the selection counts
        // as handled even when its flag is off or nothing was done.
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // From Android M on, the write-settings grant comes first;
                    // requestWriteSettingsPermission leads through onActivityResult back to
                    // handleStoragePermission with the same type and track.
                    if (canWriteSettings()) handleStoragePermission(1, track);
                    else requestWriteSettingsPermission(1, track);
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings()) handleStoragePermission(2, track);
                    else requestWriteSettingsPermission(2, track);
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings()) handleStoragePermission(3, track);
                    else requestWriteSettingsPermission(3, track);
                    return true;
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem trackMetadata = playlist.getItem(track);
                        if (trackMetadata != null)
                        {
                            String title = getNowPlayingText(trackMetadata);
                            
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppResources.getAppName(this, defaultTitleId));
                            
                            // Create a Send intent for the chosen track.
                            intent = new Intent(Intent.ACTION_SEND);
                            // Plain text lets any app that accepts ACTION_SEND with text receive
                            // the now-playing line.
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem trackMetadata = playlist.getItem(track);
                    if (trackMetadata != null)
                    {
                        // pendingItem is the hand-off to onPrepareDialog, which starts the
                        // metadata fetch for it when the progress dialog is prepared.
                        pendingItem = trackMetadata;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem trackMetadata = playlist.getItem(track);
                    // Only downloadable, non-live tracks are cached; a live stream has no file to
                    // download.
                    if (trackMetadata != null && trackMetadata.isDownloadable() &&
                        !trackMetadata.source.isLive())
                    {
                        // Create a PendingIntent to trigger playback, and send it via the cache service.
                        int requestCode = RequestCodes.next();
                        String title = trackMetadata.title;

                        // The play intent targets AudioService directly with its PLAY action and
                        // carries the playlist id and manager prefix, so the service can find this
                        // playlist when the intent fires later.
                        Intent i = new Intent("com.dev.app.najwa.karam.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", track);
                        i.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
                        if (playlist != null) i.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_ID", playlist.id);
                        
                        i.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_MANAGER_PREFIX", Audio373545_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) i.putExtra("com.dev.app.najwa.karam.extra.TITLE", title);
                        
                        // Create a load intent to pass to the service, so it can load the playlist itself.
                        Intent loadIntent = Audio373545_PlaylistManager.createLoadIntent(this, "Audio373545_playlist.json");
                        // A separate request code from RequestCodes.next keeps this PendingIntent
                        // apart from the playback one, since Android treats PendingIntents whose
                        // intents match apart from extras as the same when the request code also
                        // matches.
                        i.putExtra("com.dev.app.najwa.karam.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Get a playback intent and pass it to the service.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);
                        
                        // The PendingIntent is handed either to the bound cache service or, when
                        // none is bound, to a DOWNLOAD intent that starts AudioCacheService with
                        // AUTOPLAY set.
                        if (pi != null)
                        {
                            if (cacheService != null)
                                cacheService.download(trackMetadata.url, false, true, pi);
                            
                            else
                            {
                                // Start the service directly.
                                Intent cacheIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", trackMetadata.url);
                                // Start playback when the service has cached the file.
                                cacheIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        
                        else Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem trackMetadata = playlist.getItem(track);
                    if (trackMetadata != null && trackMetadata.isDownloadable() &&
                        !trackMetadata.source.isLive())
                    {
                        // Download only: the fallback intent sets AUTOPLAY false and carries no
                        // playback intent, so nothing plays when the file arrives.
                        if (cacheService != null)
                            cacheService.downloadFile(trackMetadata.url);
                        
                        else
                        {
                            // Start the service directly.
                            Intent cacheIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", trackMetadata.url);
                            // Don't start playback when the service has cached the file.
                            cacheIntent.putExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling has no intent fallback; without a bound cache service the selection
                // does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem trackMetadata = playlist.getItem(track);
                    if (trackMetadata != null) cacheService.cancelDownload(trackMetadata.url);
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track through playTrack.
                playTrack(track);
                
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service holds; otherwise the selection does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    // Rewinding resets the cached progress to 0 and, for the track loaded in the
                    // service, also seeks playback to 0; the list is redrawn only when one of
                    // these happened.
                    boolean updated = false;

                    // If the track is being played, rewind it in the service as well.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUrl(track), 0);
                        updated = true;
                    }
                    
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(track), 0);
                        updated = true;
                    }
                    
                    if (updated)
                    {
                        RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                        if (mAdapter != null) mAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem trackMetadata = playlist.getItem(track);
                    if (trackMetadata != null)
                    {
                        // Delete, like download, falls back to starting AudioCacheService with a
                        // DELETE intent when the service is not bound.
                        if (cacheService != null)
                            cacheService.delete(trackMetadata.url);
                        
                        else
                        {
                            // Start the service directly.
                            Intent cacheIntent = new Intent("com.dev.app.najwa.karam.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", trackMetadata.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                // Groups this switch does not know go to the superclass.
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    /*
        Activity methods.
    */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        // The local broadcast manager and views are set up before the playlist, and the playlist
        // before the adapter, because onStart and updateAdapter use them in that order.
        super.onCreate(savedInstanceState);
        
        bm = LocalBroadcastManager.getInstance(this);
        
        int toolbarTitleId = R.string.Audio373545_activity_title;
        setToolbarTitle(toolbarTitleId);

        // Inflate the selected music controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout; an inflate that returns null hides
        // the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need this listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) b.setOnClickListener(this);
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        // Set up the RecyclerView and the default configuration other than the adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used here without a null check, so audio_main has to contain the
        // recycler view; the adapter is attached later by updateAdapter.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Falls back to the app name's string id, which the share actions use when there is no
        // track text.
        if (defaultTitleId == -1) defaultTitleId = AppResources.getAppNameId(this);

        // True if the track info was being shown or fetched when the state was saved.
        boolean showingTrackInfoAtStartup;
        if (savedInstanceState != null)
        {
            // Get whether the track info is being shown, and which track if so.
            showingTrackInfoAtStartup = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoAtStartup;

            // Keep track of the most recent bad HTML URI to prevent multiple error messages.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was running, so startup counts as
            // showing track info and the playlist load below accepts no cached age.
            if (pendingItem != null) showingTrackInfoAtStartup = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line itself, since statusText alone does not update the view.
            if (statusText != null) setTrackTitle(statusText);
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else showingTrackInfoAtStartup = false;

        // Always get any auto-play track from the Intent, even if a saved instance state exists.
        Intent i = getIntent();
        if (i != null)
        {
            // The extra is read even on recreation, so a relaunch with AutoPlayTrack set starts
            // that track again once the service or adapter is ready.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
        }

        pendingRefresh = false;
        
        // If no load/expand is in progress (such as after a configuration change)...
        if (!Audio373545_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is recomputed only when no load or expand runs; during one, the flag
            // from the saved state is kept.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio373545_track_types, R.array.Audio373545_track_files);

            // If the playlist is expandable, load it; a day-old copy is accepted unless the track info is involved.
            if (playlistExpandable)
            {
                needRefresh = true;
                // The age limit is 86400000 ms, 24 hours, when no track info is involved and 0
                // otherwise; the manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoAtStartup ? 86400000L : 0L);
            }

            // Otherwise generate the playlist from the static XML lists.
            else
            {
                // The key and the id set below match those in expandPlaylist, so both routes
                // produce playlists with the same key and id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio373545/playlist_841748_532887_373545";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                    R.array.Audio373545_track_files, R.array.Audio373545_track_titles, R.array.Audio373545_track_descriptions, R.array.Audio373545_track_types);

                // Get the initial orders from the saved settings.
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.playOrder = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();

                // With the playlist ready at once, the adapter is attached now; expandable
                // playlists get theirs from PlaylistManagerReceiver.
                updateAdapter();
            }
        }

        // Otherwise a load/expand is in progress.
        else
        {
            if (savedInstanceState == null)
            {
                // A fresh activity meeting a running load has no saved flag, so it is recomputed
                // and needRefresh follows it, which makes the refresh menu item appear.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio373545_track_types,
                    R.array.Audio373545_track_files);
            }

            // updateRefreshItem shows the spinner if the menu already exists and otherwise sets
            // showProgress so onCreateOptionsMenu shows it.
            if (Audio373545_PlaylistManager.isExpanding(this)) updateRefreshItem();
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
  
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        
        // -1 means no swatch color yet, so colors come from the toolbar theme;
        // onToolbarSwatchReady calls this again with the real color.
        applyThemeColors(-1);
    }
    
    @Override protected void onPause()
    {
        // Saves the list's scroll position and the playlist's state in this activity's preferences
        // on each pause; updateAdapter reads the position back.
        super.onPause();
        
        savePlaylistState();

        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }
    
    @Override protected void onStop()
    {
        // Undoes onStart: saves the playlist, stops the cache sync, unbinds both services and
        // unregisters the receivers, so each onStart begins from unbound, unregistered state.
        super.onStop();
        
        // Save any changes to the playlist if it's expandable and not being saved or expanded.
        if (playlistExpandable && !Audio373545_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        if (cacheSyncTask != null)
        {
            // Cancelling lets the background loop stop at its next isCancelled check and keeps
            // onPostExecute from touching the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // bindRequested covers a bind that was asked for but has not connected yet; unbindService
        // drops that pending connection as well.
        if (serviceBound || bindRequested)
        {
            // Detach our existing or pending connection.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // Clearing cacheService makes the context menu fall back to starting AudioCacheService
            // with intents until the next bind.
            cacheService = null;
        }
        
        if (audioServiceReceiver != null)
        {
            bm.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            bm.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            bm.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Clear view references and hide the refresh progress.
        titleView = null;
        // seekBar and titleView are looked up again on next use.
        seekBar = null;
        // The playlist receiver is gone now, so a running expand could not hide its spinner; it is
        // hidden here instead.
        hideRefreshProgress();
    }
    
    @Override public void onSaveInstanceState(Bundle outState)
    {
        // Each key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);
        
        // Save the item whose track info is being fetched, if any.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // If the track info box is currently being shown, get the scroll position.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                // The scroll position is written only while the info dialog is open; onCreate then
                // defaults it to 0.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override protected void onResume()
    {
        super.onResume();
    }
    
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onStart()
    {
        // Binds the playback and cache services, registers receivers for playback, ringtone and
        // playlist broadcasts, then redraws the controls.
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the playback service unless already bound or binding.
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so a second onStart, or playTrack, does not bind again while
            // this request is pending.
            bindRequested = true;

            Intent startIntent = new Intent("com.dev.app.najwa.karam.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dev.app.najwa.karam.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the playback service, with its START action, and
        // unbound in onStop.
        if (!cacheBound) cacheBound = bindService(new Intent("com.dev.app.najwa.karam.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // Registered with the LocalBroadcastManager, so only broadcasts sent through it inside
            // this process arrive.
            IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.najwa.karam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) bm.registerReceiver(audioServiceReceiver, filter);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.najwa.karam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) bm.registerReceiver(ringtoneReceiver, filter);
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) bm.registerReceiver(playlistReceiver, filter);
        }
        
        // Before the connection arrives audioService may be null and the controls show the
        // no-track state; onServiceConnected refreshes them again.
        refreshPlaybackState();
    }

    /**
     * Started by the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Brings the cache service's per-file states into line with the files on disk and with the
     * playback service; host is set before execute, and the Boolean result tells onPostExecute
     * whether rows changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio373545 host;

        /**
         * Reads host fields from the background thread; with no playlist or no cache service it
         * reports no change.
         */
        @Override protected final Object doInBackground(Object... arg0)
        {
            Playlist hostPlaylist = host.playlist;
            boolean updateNeeded = false;
            
            // Check the cached status of each file, and the current track, to keep the cache service up to date.
            if (hostPlaylist != null && host.cacheService != null)
            {
                // With caching off, each tracked item reached loses its cached mark and a finished
                // download reverts to NONE, since the file checks below are combined with this
                // flag.
                boolean caching = CacheSettings.isCacheEnabled();
                boolean downloading = CacheSettings.isAutoDownloadEnabled();
                
                // If the playback service is active, update the PLAYING/STREAMING/PAUSED states as well.
                if (host.audioService != null)
                {
                    // If this playlist isn't active in playback, compare against a blank AudioItem.
                    boolean isCurrent = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ?
                        host.audioService.getCurrentItem() : AudioItem.empty();

                    // The per-item rules, by example: a file marked downloaded whose cached file
                    // is gone is unmarked; a finished download becomes cached if the file exists,
                    // else NONE; a queued one starts downloading if auto-download is on; a PLAYING
                    // or STREAMING file that is not the current track becomes STOPPED.
                    int count = host.playlist.size();
                    updateNeeded = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) continue;

                        String fileName = item.url;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Untracked files skip the cache rules but can still get a playback state
                        // below if they are the current track.
                        if (host.cacheService.isTracked(fileName))
                        {
                            CacheItem ci = host.cacheService.getCacheItem(fileName);

                            // If the file is marked as cached but the cached file is gone, clear the mark.
                            if (ci.downloaded)
                            {
                                if (!(caching && host.isCachedFileAvailable(ci.fileName)))
                                {
                                    host.cacheService.setCached(fileName, false);
                                    updateNeeded = true;
                                }
                            }
                            
                            // If this was a remote file that finished downloading, update its status accordingly.
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (caching && host.isCachedFileAvailable(ci.fileName))
                                    host.cacheService.setCached(fileName, true);
                                else host.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                updateNeeded = true;
                            }
                            
                            // Start queued downloads if downloading is turned on.
                            CacheItem.CacheState cacheState = ci.state;
                            if (downloading && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLive())
                                    host.cacheService.downloadFile(item.url);
                            }
                            
                            // A file marked PLAYING or STREAMING that isn't the current track is STOPPED.
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem))
                            {
                                host.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                updateNeeded = true;
                            }
                        }

                        // If the file is the current track, set its status accordingly.
                        if (isCurrent && isCurrentItem)
                        {
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service's state; in any other state it keeps what the rules above
                            // set.
                            if (host.audioService.isPlaying())
                            {
                                if (host.audioService.isStreaming()) host.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                else host.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                            }
                            else if (host.audioService.isPaused())
                            {
                                host.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                            }
                            else continue;
                            updateNeeded = true;
                        }
                    }
                }
                
                else
                {
                    // Without the playback service only the downloaded and finished-download rules
                    // apply; no playback states change and no queued downloads start.
                    int count = host.playlist.size();
                    updateNeeded = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) continue;

                        String fileName = item.url;
                        if (!host.cacheService.isTracked(fileName)) continue;
                        
                        CacheItem ci = host.cacheService.getCacheItem(fileName);
                        if (ci.downloaded)
                        {
                            // Keep the mark if the cached file still exists.
                            if (caching && host.isCachedFileAvailable(ci.fileName)) continue;
                            host.cacheService.setCached(fileName, false);
                        }
                        
                        // If this was a remote file that finished downloading, update its status accordingly.
                        else
                        {
                            if (ci.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (caching && host.isCachedFileAvailable(ci.fileName))
                                host.cacheService.setCached(fileName, true);
                            else host.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                        }
                        updateNeeded = true;
                    }
                }
            }
            
            // Wrapped in a Boolean because this raw AsyncTask returns Object.
            return new Boolean(updateNeeded);
        }

        @Override protected final void onCancelled() {}
        
        @Override protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; the cast matches the Boolean from doInBackground.
            Boolean updateNeeded = (Boolean) result;
            
            // If the task was cancelled, never update the UI.
            if (!isCancelled() && updateNeeded && host.recyclerView != null)
            {
                RecyclerView.Adapter mAdapter = host.recyclerView.getAdapter();
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Ignore broadcast intents from other playlists.
            if (!isPlayingCurrentPlaylist()) return;
            
            if ("com.dev.app.najwa.karam.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws when the extra is missing or names no PlaybackState, so the state
                // extra has to carry a valid name.
                String stateName = intent.getStringExtra("com.dev.app.najwa.karam.extra.STATE");
                
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the pause button, the service's now-playing text and a
                    // zeroed position while the new track loads.
                    case Preparing:
                    {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    
                    case Stopped:
                    {
                        // seekBar is cleared in onStop, so it is looked up again here.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title showing the no_track text stays; any other title is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    
                    case Playing:
                        // refreshPlaybackState sets the duration and restarts the once-per-second
                        // progress updater.
                        refreshPlaybackState();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blink; no position update is made.
                        if (blinkController != null) blinkController.start();
                        break;
                }
                
                // Tell the adapter to update the currently playing item.
                RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
                // Rows are rebound after each state change so they reflect the new state.
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            }
            
            else if ("com.dev.app.najwa.karam.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dev.app.najwa.karam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            
            // Set the playing text as the service requests.
            else if ("com.dev.app.najwa.karam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dev.app.najwa.karam.extra.NOW_PLAYING_TEXT");
                // An empty or null text shows no_track; a non-empty text while the service is
                // stopped and the title shows something other than no_track becomes a blank line
                // instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            
            else if ("com.dev.app.najwa.karam.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            
            else if ("com.dev.app.najwa.karam.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_SET".equals(action)) {}

            else if ("com.dev.app.najwa.karam.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /*
            Reconfigure views when new playlist data has been loaded or expanded.
        */
        @Override public void onReceive(Context context, Intent intent)
        {
            // LOADED and EXPANDED both replace the playlist with the manager's and restore the
            // saved modes; NOT_LOADED starts an expand, and an expand error hides the spinner.
            String action = intent.getAction();
            
            if ("com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service if the service is playing this playlist or none.
                boolean handleService = true;
                // Decided before playlist is replaced: the service gets the new playlist only if
                // it is bound and holds either no playlist or the old one.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    handleService = false;
                
                // Keep the saved repeat and shuffle settings before replacing the playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getSavedShuffleMode();
                
                // The manager passes the playlist through a static holder rather than the intent,
                // so it is read here at once.
                Playlist loadedPlaylist = Audio373545_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    
                    // Restore the saved repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    
                    // Carries the service's current track and playback state into the new playlist
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    
                    // Writes the loaded playlist back through the manager; the PLAYLIST_SAVED
                    // reply needs no handling.
                    savePlaylist();
                    
                    if (handleService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    refreshPlaybackState();
                    
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null) blinkController.start();
                    }
                }
            }
            
            else if ("com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED arrives when that is done.
                expandPlaylist();
            }

            else if ("com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new playlist to the service if the service is playing this playlist or none.
                boolean handleService = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    handleService = false;
                
                // Keep the saved repeat and shuffle settings before replacing the playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getSavedShuffleMode();
                
                Playlist loadedPlaylist = Audio373545_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    
                    syncServicePlaylist(playlist);
                    
                    updateAdapter();
                    
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    
                    if (handleService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            }
            
            else if ("com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            
            else if ("com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus.
                    PlaylistStatus details = PlaylistStatus.valueOf(statusName);
                    
                    switch (details)
                    {
                        case ERROR_SAVING:
                            break;
                        
                        case ERROR_LOADING:
                            break;
                            
                        // Only an expand shows the spinner, so only its failure has one to hide.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    
    private void applyThemeColors(int toolbarSwatchColor)
    {
        // Without a swatch color, use the toolbar theme's primary text color if there is a toolbar theme.
        if (toolbarSwatchColor == -1)
        {
            // resolveThemeRes yields 0 when no toolbar theme is set; then, with -1 passed in,
            // primaryColor keeps its current value.
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarSwatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themeFor(this, toolbarTheme));
                primaryColor = toolbarSwatchColor;
            }
        }
        
        else primaryColor = toolbarSwatchColor;
        
        // The secondary color is derived from the toolbar theme when there is one.
        secondaryColor = primaryColor;
        // The secondary color starts as the primary and is replaced by the theme's secondary text
        // color, derived from the primary, when a toolbar theme exists.
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themeFor(this, toolbarTheme), primaryColor);
        }
        
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        v = (ImageView) findViewById(R.id.next);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        // Shuffle and repeat get the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }
    
    @Override protected void onUserLeaveHint()
    {
    }

    @Override public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void expandPlaylist()
    {
        Intent i = new Intent("com.dev.app.najwa.karam.Audio373545.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio373545_PlaylistManager.class);
        
        // Before the EXPAND request the manager's static playlist is set to one built without the
        // resource arrays but with this screen's key, id and saved modes; the arrays' ids travel
        // in the intent instead.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio373545/playlist_841748_532887_373545";
        
        // Get the initial orders from the saved settings.
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();

        Audio373545_PlaylistManager.setLoadedPlaylist(builder.build());

        i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373545_track_files);
        i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373545_track_titles);
        i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373545_track_descriptions);
        i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373545_track_types);
        i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373545_playlist.json");
        // The flag asks the manager to save after expanding; the EXPANDED handler, unlike the
        // LOADED one, calls no savePlaylist.
        i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        
        // Shows the refresh spinner until PLAYLIST_EXPANDED or an expand error.
        updateRefreshItem();
    }
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If the write settings permission was granted, continue the pending request.
        if (requestCode == 50)
        {
            // Request code 50 is the one requestWriteSettingsPermission passes to
            // startActivityForResult; resultCode is ignored and the permission is checked
            // directly.
            if (canWriteSettings())
            {
                // With the grant, the request moves on to the storage permission step for the same
                // type and track.
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    handleStoragePermission(pendingPermissionType, pendingPermissionItem);
            }

            else
            {
                // Still no grant, so the request is dropped.
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateAdapter()
    {
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the playlist, after a static build in onCreate or after each load or
        // expand.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373545));
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            // "listIndex" is the first fully visible row stored by savePlaylistState, 0 when
            // nothing was stored.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // With autoPlayTrack 2, track 2 plays if the service is stopped or paused on
                // another playlist; in any other case nothing starts, and the request is dropped
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }

            else if (pendingRefresh)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            else return;

            // Reached only after an auto-play or pending refresh was considered; with neither, the
            // method returned above.
            pendingRefresh = false;
        }
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // shareAsAction puts share in the toolbar with its icon; otherwise the item is removed.
        if (shareAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        
        else menu.removeItem(R.id.share);
        
        // Show the refresh item when needed, with its progress if a refresh is running.
        if (needRefresh) 
        {
            // refreshItem is kept so updateRefreshItem and hideRefreshProgress can swap its action
            // view later.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (showProgress) updateRefreshItem();
        }

        else
        {
            // Without a refresh item, updateRefreshItem sets showProgress instead of showing a
            // spinner.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The superclass overload receives the already inflated menu along with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean selectionHandled = false;
        
        if (id == R.id.goto_current_track)
        {
            // Scrolls the list to the track the service plays from this playlist; the toast says
            // when there is none.
            if (isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex()))
            {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            }
            else
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            // The item is handled whether or not the list scrolled.
            selectionHandled = true;
        }
        
        else if (id == R.id.refresh)
        {
            // The scroll position is saved before the expand, so updateAdapter returns to it when
            // the new playlist arrives.
            savePlaylistState();
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();

            selectionHandled = true;
        }
        
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                selectionHandled = true;
            }
        }
        
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                selectionHandled = true;
            }
        }
        
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                selectionHandled = true;
            }
        }
        
        else if (id == R.id.share)
        {
            String title = "";
            
            // With the service playing "Song" from a shareable item at URL u, the text is the
            // listening_to format of "Song", a space, then u; without a service track, the
            // selected playlist item is described by getNowPlayingText.
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    title = getString(R.string.listening_to, nowPlaying);
                
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable())
                {
                    if (title.length() > 0) title += " ";
                    title += audioItem.url;
                }
            }
            
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                title = getNowPlayingText(playlist.getCurrentItem());
            }
            
            // Falls back to the app name, so the shared text is never empty.
            if (title.length() == 0)
                title = getString(R.string.listening_to, AppResources.getAppName(this, defaultTitleId));
            
            // Create a Send intent for the current now-playing track.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);

            startActivity(intent);
            selectionHandled = true;
        }
        
        else if (id == R.id.shuffle_mode_off)
        {
            // The two shuffle items leave selectionHandled false, so they are also passed on to
            // the superclass.
            setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
        }
        
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
        }
        
        else if (id == R.id.stop)
        {
            // Stop is sent only when the service is bound, yet the item counts as handled either
            // way.
            if (audioService != null)
            {
                // Tell the service to stop.
                Intent i = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(i);
            }
            selectionHandled = true;
        }
        
        if (selectionHandled) return true;
        return super.onOptionsItemSelected(item);
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to read the JSON file; onCreate passes 86400000 or 0 and onRestart
        // 86400000 as the age limit.
        Intent i = new Intent("com.dev.app.najwa.karam.Audio373545.PlaylistManager.action.LOAD", null, this, Audio373545_PlaylistManager.class);
        i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373545_playlist.json");
        i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void playTrack(int position)
    {
        // The current index moves even without a service, so the selection changes on screen.
        if (playlist != null) playlist.setCurrentIndex(position);

        // The item is read from the adapter at the same position; a missing adapter, item or
        // service plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.dev.app.najwa.karam.extra.TRACK_INDEX", position);

            startService(i);
            // titleView is dropped so the next setTrackTitle looks the view up again.
            titleView = null;

            // When not bound, the play intent itself doubles as the bind intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            }

            else refreshPlaybackState();
        }
    }
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Filled by setTrackInfo or the file-info callback, shown by onPrepareDialog for dialog 2, and
     * saved across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True from a bind request until onStop; together with serviceBound it keeps onStart and
     * playTrack from binding twice.
     */
    private boolean bindRequested = false;
    /**
     * Gate the context menu entries and their handling, and whether share sits in the toolbar.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareAsAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager bm;
    /**
     * Redraws the seek bar and current time from the service, then reposts itself after 1000 ms
     * while the service is playing, so it stops by itself once playback pauses or stops; a
     * position of -1 puts 0:00 in the time text.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public final void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                
                // Continue checking the position while the service is playing.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    
    // Stops the blinking of the current time and leaves it visible.
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * One toast is reused so quick mode changes replace its text instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Last toolbar background color passed to onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Icon colors/tints.
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until built in onCreate or loaded by the manager; after onServiceConnected it may be
     * the very object the service holds.
     */
    private Playlist playlist;

    // File management.
    private AudioCacheManager cacheSession;
    /**
     * Set by the cache connection and cleared in onStop; while null, cache actions go to
     * AudioCacheService as intents.
     */
    private AudioCacheService cacheService;
    int defaultTitleId = -1;
    private AudioService audioService;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The text last put in the title line; refreshPlaybackState and the receiver compare it with
     * the no_track string, and it is saved across recreation.
     */
    private String statusText;
    int trackInfoScrollY;
    /**
     * Track whose info the progress dialog fetches; set between the menu selection and the fetch
     * result or cancel.
     */
    AudioItem pendingItem;
    /**
     * Compared with a live track's URL before fetching its status, and set by the fetch's onError
     * for two failure statuses.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask metadataTask;
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * True while dialog 2 is meant to be open; while it is set, onCreate loads the playlist with
     * no cached age.
     */
    boolean showingTrackInfo;

    // Shows the pause button while this playlist is playing, and the play button otherwise.
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playSelected = false;
        // playing true for another playlist's track still shows the play button, since
        // playSelected also needs isPlayingCurrentPlaylist.
        if (playing && isPlayingCurrentPlaylist()) playSelected = true;
        
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playSelected) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playSelected) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Dialog id of the progress dialog; the info dialog uses id 2.
     */
    private static final int GETTING_TRACK_INFO = 3;
    /**
     * When set, onServiceConnected and updateAdapter play the first track and clear it.
     */
    private boolean pendingRefresh;
    /**
     * -1 means no track to auto-play.
     */
    private int autoPlayTrack = -1;
    /**
     * showProgress marks a spinner wanted before the menu existed; needRefresh decides whether the
     * menu has a refresh item.
     */
    private boolean showProgress, needRefresh;
    private MenuItem refreshItem;

    @Override protected void onToolbarSwatchReady(int backgroundColor,
        int textColor)
    {
        // -1 means no background color, and the controls keep their current background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            
            LinearLayout llContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (llContainer != null) llContainer.setBackgroundColor(toolbarColor);
        }
        
        // Update the button colors along with the status pane.
        applyThemeColors(textColor);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio373545_activity_title);
    }
    
    /**
     * One checker is shared by all instances as a static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Get the scroll position.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // While no row is fully visible, such as in an empty list, the index is NO_POSITION
            // and 0 is stored.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // The playback state and current index are stored alongside; updateAdapter
                        // reads only "listIndex".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk when onPause returns.
                    editor.commit();
                }
            }
        }
    }

    // Fills the track info fields for a stream, with its server status when available.
    private void setTrackInfo(AudioItem item, ShoutcastInfo status)
    {
        String shoutcast;
        // ShoutcastInfo.empty is compared by identity, so only that exact object counts as no
        // status.
        if (status != null && status != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // Title "Radio" with song "Tune" gives "Radio", two line separators, then "Tune"; an
            // empty song title leaves just "Radio".
            trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + newline + newline + status.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                .append(getString(status.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams show no artist, album or year, so those fields are blanked to hide their
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo status)
    {
        // Clears the fetch state first, then posts the dialog switch so it runs on the main thread
        // whatever thread calls this.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is created by onCreateDialog and filled by onPrepareDialog from the
                    // fields set just before.
                    showDialog(2);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.PlayOrder mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            // SHUFFLE keeps the current drawable and only recolors it with the primary color;
            // SEQUENTIAL and any other value restore the shuffle icon in the secondary color.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to the local playlist and the service's playlist, redraws the indicator,
     * stores the name under "PLAYLIST_MODE" for getSavedShuffleMode, and shows the message if
     * there is one.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String message)
    {
        if (playlist != null)
        {
            playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        else servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playOrder = mode;
            // When the service playlist already has the local playlist's order, for instance the
            // same object after onServiceConnected, it is not shuffled a second time.
            if (mode == Playlist.PlayOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service takes the mode through setRepeatMode; the
     * name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // the dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    boolean isCachedFileAvailable(String fileName)
    {
        // A null or empty name counts as unavailable without touching the disk; otherwise the
        // cache service maps the name to a path that must exist.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean differsFromLastBadHtml(String uri)
    {
        // A null URI counts as not different, so no fetch starts for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks for consent, then opens the system screen for this package's write-settings grant;
     * onActivityResult picks up request code 50 and continues with the stored type and track.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI points the settings screen at this app.
                            intent.setData(Uri.parse("package:com.dev.app.najwa.karam"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // prepareComparison is called before each isEqualTo here.
                Playlist.prepareComparison();
                // At the call sites playlist already refers to newPlaylist, so this tests the
                // service playlist against the new one; if they differ and are not the same
                // playlist, the method returns and the service keeps its own.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1, or index 3 no longer holds the item the
                    // service plays, the playing item is searched in the new playlist, first as an
                    // item and then by URL; found at, say, 5, index 5 becomes current.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOf(audioItem.url);
                        }
                        else trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }
                // The playback state is copied whenever the service had a playlist, even when the
                // lists were equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With no service playlist, the new playlist is handed over without index or state
            // changes.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and reused.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setAsSound(int position, int soundType)
    {
        // "mounted" is the MEDIA_MOUNTED state; any other state refuses with a toast naming the
        // sound type.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
                else item = null;

                if (item != null)
                {
                    // A live stream has no file to set as a sound.
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type; its broadcasts go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dev.app.najwa.karam.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
            Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * TYPE_ALARM gives alarm_sound, TYPE_RINGTONE ringtone and TYPE_NOTIFICATION
     * notification_sound; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        if (soundType != RingtoneManager.TYPE_ALARM)
        {
            switch (soundType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else nameId = R.string.alarm_sound;
        return getString(nameId);
    }

    private void setTrackTitle(String text)
    {
        // statusText is kept even when the view is missing, so onSaveInstanceState and onCreate
        // can restore it.
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    private SharedPreferences getAudioPreferences()
    {
        // Separate from getPreferences, which holds this activity's scroll position; this file
        // holds the shuffle and repeat modes.
        return getSharedPreferences("com.dev.app.najwa.karam.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        // mode is null only when no preferences object is returned; an unknown stored name makes
        // valueOf throw instead.
        Playlist.RepeatMode mode;
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else mode = null;
        // Fallback order: the local playlist, then the service, then OFF.
        if (mode == null)
        {
            if (playlist != null) return playlist.repeatMode;
            if (audioService != null) return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.PlayOrder getSavedShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlayOrder mode;
        if (preferences != null)
            mode = Playlist.PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        else mode = null;
        // Same fallback order as the repeat mode, ending with SEQUENTIAL.
        if (mode == null)
        {
            if (playlist != null) return playlist.playOrder;
            if (audioService != null) return audioService.getPlayOrder();
            mode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both are present and the service's playlist is the same playlist as this
        // one; the playback broadcasts and most transport actions check it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android M, writing settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    // Shows the refresh progress, or remembers to show it once the menu item exists.
    private void updateRefreshItem()
    {
        boolean showLater;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            showLater = false;
        }
        else showLater = true;
        // showProgress ends true only when the item was missing, so onCreateOptionsMenu shows the
        // spinner later.
        showProgress = showLater;
    }

    private void hideRefreshProgress()
    {
        // Removing the action view restores the plain refresh item.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        showProgress = false;
    }

    private void refreshPlaybackState()
    {
        // The seek bar is looked up on each call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Playing this playlist enables and fills the controls; any other case resets them to
            // the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // no text is stored, or the no_track text is showing; other text, such as an
                    // error from the ERROR broadcast, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Only a playing service starts the updater; a paused one shows a still
                    // position.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else seekBar.setProgress(0);

                // A new listener is set on each refresh; only user drags seek, and only while the
                // service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Send the new position to the service, but only if it's playing this playlist.
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // audioService is known non-null here from the check above.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so none keeps showing a playing state.
            RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist()
    {
        // The manager takes the playlist from its static holder, so setLoadedPlaylist runs before
        // the SAVE intent is sent.
        Intent i = new Intent("com.dev.app.najwa.karam.Audio373545.PlaylistManager.action.SAVE", null, this,
            Audio373545_PlaylistManager.class);
        i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", "Audio373545_playlist.json");
        Audio373545_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog and GETTING_TRACK_INFO the progress dialog; managed
        // dialogs are built once and reused until removed, so their contents are set in
        // onPrepareDialog.
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public final void onCancel(DialogInterface di)
                    {
                        // Cancel cleans up only when a task exists; otherwise the dialog just
                        // closes.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onDestroy()
    {
        // The running fetch is cancelled and the references cleared as the activity goes away.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // This is where the service reference is finally cleared; onStop and onServiceDisconnected
        // leave it set.
        audioService = null;
        super.onDestroy();
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; dialog GETTING_TRACK_INFO starts the fetch
        // that later fills them.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of artist, album, year, stream status and description shows its heading,
                // line and text only when its value is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting waits until the dialog has laid out, so the saved scroll offset
                        // can be applied.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll offset is restored only on this path, where the description
                        // is shown.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }

        else if (id == GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams query their server status; other items read tags through an asset
                // or stream task.
                if (item.source.isLive())
                {
                    // Fetch the stream status unless this URI already failed.
                    if (differsFromLastBadHtml(item.url))
                    {
                        // pendingItem is set again so it holds the item until a result or cancel
                        // clears it.
                        pendingItem = item;
                        MetadataFetchTask.LoadCallback streamListener = new MetadataFetchTask.LoadCallback()
                        {
                            @Override public void onResult(ShoutcastInfo result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override public void onError(String html, int status)
                            {
                                // Only HTTP_ERROR and NOT_A_STATUS_PAGE store the returned html in lastBadHtml; other statuses ignore
                                // it. Either way the track is shown without stream data.
                                switch (status)
                                {
                                    case MetadataFetchTask.HTTP_ERROR:
                                    case MetadataFetchTask.NOT_A_STATUS_PAGE:
                                        lastBadHtml = html;
                                    default:
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        // The task is kept in metadataTask so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(streamListener);
                        metadataTask = task;
                        task.execute(new String[] {item.url});
                        return;
                    }
                    // A URL equal to lastBadHtml, or a null URL, skips the fetch and shows the
                    // info with no stream data.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                // Shared by the asset and stream paths: clears the fetch state, removes the
                // progress dialog and opens the info dialog with artist, album and year from the
                // tags, or empty when no info came back.
                TrackInfoCallback fileListener = new TrackInfoCallback()
                {
                    @Override public void onTrackInfo(TrackInfo info)
                    {
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        if (info != null)
                        {
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                        }
                        else
                        {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Bundled assets are read through a file descriptor from the asset manager; any
                // other item goes to StreamInfoTask with its URL.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(fileListener);
                    metadataTask = task;
                    try
                    {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        // Folder "music" with file "a.mp3" gives "music/a.mp3"; a null or empty
                        // folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // openFd throws for an asset it cannot open, and then the info dialog
                        // opens without tag fields.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            // Removing the dialog is posted, so it happens after this prepare call
                            // returns. The info dialog then opens with only title and description,
                            // clearing every other field so earlier values do not show.
                            handler.post(new Runnable()
                            {
                                @Override public final void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(fileListener);
                metadataTask = task;
                task.execute(new String[] {item.url});
                return;
            }

            // No pending item: the progress dialog is removed without fetching anything, and the
            // failure is reported.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override public final void run()
                    {
                        removeDialog(GETTING_TRACK_INFO);
                        Toast.makeText(Audio373545.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu checks are set from saved preferences each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // ONE_TRACK checks single, ALL_TRACKS checks all, and OFF or any other value
                // checks off.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Codes 1 to 3 are the sound types handleStoragePermission used as request codes; a
            // denial or an empty result sets nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after each result, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are reloaded on return; a static one is already in memory.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio373545_PlaylistManager.readStatus(this);
            // EXPANDED leads to a fresh expand and SAVED loads the file if it is under 24 hours
            // old; other statuses do nothing here.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept over a configuration change; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
