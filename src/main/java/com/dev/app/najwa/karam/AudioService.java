/*
 * Plays the tracks of a shared Playlist with one MediaPlayer and keeps screens informed by local
 * broadcasts. Start intents reach onStartCommand, which turns them into play, pause, stop or a
 * step through the playlist; playNew builds a fresh player for each track from an asset, a
 * downloaded cache file or the network, and the MediaPlayer callbacks take it from there. Every
 * state change goes through setState, which stores it in the playlist, broadcasts it and enters or
 * leaves the foreground, ending the service on Stopped. A play request for a playlist the service
 * does not hold waits in the pending fields until a manager's worker thread calls the static
 * hooks, which reach the service through instance and post the work to the main thread.
 */
package com.dev.app.najwa.karam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of the playlist a screen hands over with setPlaylist. Screens control it with
 * start intents whose actions come from the get...Action methods and follow it through local
 * broadcasts. It runs in the foreground, with a notification, while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped is the starting state; Preparing lasts from the start of a new track until
     * onPrepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.dev.app.najwa.karam.audio.action.";
    private static final String BROADCAST_PREFIX = "com.dev.app.najwa.karam.broadcast.";
    private static final String EXTRA_PREFIX = "com.dev.app.najwa.karam.extra.";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * One id for all states, so each startForeground replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks the playlist managers call. */
    private static volatile AudioService instance;

    /** Pending download-then-play request: the playlist it waits for, its track and title. */
    private String pendingPlaylistId;
    /**
     * May be -1 or out of range; play then falls back to the playlist's current or first track.
     */
    private int pendingTrackIndex;
    /**
     * Goes into the error message when the pending load fails; empty when the request carried no
     * title.
     */
    private String pendingTitle;

    /** Written 0 by the screens on every hand-over; the service does not read it. */
    public int startPosition;

    /**
     * These fields are volatile so the getters see the latest values whichever thread calls them.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    /**
     * Replaced for every track by playNew and set to null by releasePlayer, so it is null while
     * nothing is loaded.
     */
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** Ends a pending download-then-play when its playlist manager reports that the load failed. */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A failure broadcast that comes after the request was adopted or cancelled is
            // ignored, because pendingPlaylistId is null by then.
            if (pendingPlaylistId != null)
            {
                // Cleared before the error is sent, so a second failure broadcast for the same
                // request reports nothing more.
                pendingPlaylistId = null;
                sendError(getString(R.string.audio_service_unable_to_play, pendingTitle));
            }
        }
    };

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction()
    {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Called by a playlist manager's worker thread when a playlist was loaded. A download-then-play
     * request waiting for that playlist adopts it and plays its track.
     */
    public static void onPlaylistLoaded(Playlist loaded)
    {
        adoptPending(loaded);
    }

    /** As onPlaylistLoaded, for a playlist a manager expanded; one without tracks is not adopted. */
    public static void onPlaylistExpanded(Playlist expanded)
    {
        adoptPending(expanded);
    }

    private static void adoptPending(final Playlist loaded)
    {
        // Copied into a local so the posted runnable keeps the service it saw, even if instance
        // changes later.
        final AudioService service = instance;
        if (service == null || loaded == null)
        {
            return;
        }
        // The hook runs on a manager's worker thread; posting moves the check and playback onto
        // the main looper, where the pending fields are written.
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Adopted only when the ids match and the playlist has tracks, e.g. an expanded
                // playlist of size 0 leaves the request waiting.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId) && loaded.size() > 0)
                {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    // play turns an invalid pendingTrackIndex into the current or first track.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Posted work runs on the main thread, the same thread as onStartCommand and the callbacks
        // of players created there.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; NotificationCompat ignores the channel
        // id on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, so the static hooks only find a service whose handler and broadcast manager
        // are ready.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            // -1 when the intent carries no index.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            Playlist current = playlist;
            // A named playlist other than the held one has to be loaded first; no id, or the held
            // playlist's id, plays at once.
            if (playlistId != null && (current == null || !playlistId.equals(current.id)))
            {
                waitForPlaylist(intent, playlistId, index);
            }
            else
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            // Stop also cancels a pending download-then-play, so a late load does not start
            // playback.
            pendingPlaylistId = null;
            stop();
        }
        else if (getPrevAction().equals(action) && playlist != null)
        {
            // Prev and Next move the playlist first, then always restart the resulting track from
            // the beginning.
            playlist.previous();
            playNew(playlist.getCurrentIndex());
        }
        else if (getNextAction().equals(action) && playlist != null)
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playNew(playlist.getCurrentIndex());
        }
        // The system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        // The receiver is only registered while a request waits; it is unregistered here in any
        // case.
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A download-then-play request for a playlist the service does not hold: asks the playlist's
     * manager to load it and plays the track when onPlaylistLoaded hands it over.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index)
    {
        // A new request replaces any earlier pending one.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        pendingTitle = title != null ? title : "";
        String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        // Unregistering first drops the filter of an earlier request, so only the current
        // manager's failures are heard.
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        if (managerPrefix != null)
        {
            // The actions are the manager prefix plus broadcast.PLAYLIST_NOT_LOADED or
            // broadcast.ERROR, e.g. prefix x. gives x.broadcast.ERROR.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        // The screen supplies the intent that makes its playlist manager load the playlist.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        boolean sent = false;
        if (loadIntent != null)
        {
            try
            {
                loadIntent.send();
                sent = true;
            }
            catch (PendingIntent.CanceledException e)
            {
                e.printStackTrace();
            }
        }
        // With no load intent, or a cancelled one, the request fails at once and the message names
        // the title.
        if (!sent)
        {
            pendingPlaylistId = null;
            sendError(getString(R.string.audio_service_unable_to_play, pendingTitle));
        }
    }

    /**
     * Plays the track at index (-1: the playlist's current track, else the first). A paused track
     * that is the one at index resumes; one already preparing or playing goes on.
     */
    private void play(int index)
    {
        Playlist list = playlist;
        if (list == null)
        {
            return;
        }
        if (!list.isValidIndex(index))
        {
            // e.g. index -1 with current index 3 plays track 3; with no valid current index it
            // plays track 0.
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        AudioItem item = list.getItem(index);
        // Resumes instead of restarting only when something is loaded and the item at index has
        // the current item's url and type.
        if (item != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem))
        {
            list.setCurrentIndex(index);
            if (state == PlaybackState.Paused)
            {
                // Paused is only set by pause on a playing player, so player is not null here.
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playNew(index);
    }

    /** Starts the track at index from the beginning; an invalid index stops playback. */
    private void playNew(int index)
    {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        // A null playlist or an invalid index stops playback, e.g. the -1 onCompletion passes when
        // there is no playlist.
        if (item == null)
        {
            stop();
            return;
        }
        // The old player is released before a new one is made, so two players never run at once.
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = item;
        // An untitled track shows its url instead.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        sendNowPlayingText();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        // Preparing already puts the service into the foreground through setState, before the
        // asynchronous prepare.
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            // Reset first, so an asset track is never reported as streaming.
            streaming = false;
            if (item.isAsset())
            {
                String folder = list.folder;
                // An asset path is the url under the playlist's folder, e.g. folder a and url
                // b.mp3 open a/b.mp3; with no folder the url is used as is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once the data source is set; the player does not need
                // it kept open.
                afd.close();
            }
            else
            {
                // A downloaded copy plays from its file; anything else streams from its URL.
                String cachedPath = getCachedFilePath(item);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.url : cachedPath);
            }
            // Returns at once; onPrepared or onError carries on.
            player.prepareAsync();
        }
        catch (Exception e)
        {
            // Any exception while loading, such as a missing asset or a bad url, fails the track
            // like a player error.
            fail();
        }
    }

    /** The downloaded copy of a remote track, or null. Also used by SetRingtoneService. */
    static String getCachedFilePath(AudioItem item)
    {
        AudioCacheMap cache = AudioCacheMap.current();
        // The cache is keyed by the track's url.
        return cache.isCached(item.url) ? cache.getPath(item.url) : null;
    }

    private void pause()
    {
        // Pausing in any other state, Preparing included, is ignored.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        // Broadcasts only on a real change, so repeated stops send nothing; the player is released
        // either way.
        if (state != PlaybackState.Stopped)
        {
            nowPlayingText = "";
            setState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
    }

    /** Stops after a failed track, then reports it: the ERROR text must follow the Stopped state. */
    private void fail()
    {
        // Captured before stop, which empties nowPlayingText.
        String track = nowPlayingText;
        stop();
        sendError(getString(R.string.audio_service_unable_to_play, track));
    }

    private void releasePlayer()
    {
        // Cleared first so getPosition, getDuration and seekTo stop using the player.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // From here on getPosition, getDuration and seekTo may use the player.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on by the playlist's repeat mode and play order: the same track under ONE_TRACK, the
     * next one otherwise, and a stop after the last one unless ALL_TRACKS wraps around.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Playlist list = playlist;
        if (list != null)
        {
            list.advance(Playlist.AdvanceReason.COMPLETED);
        }
        // Without a playlist, -1 makes playNew stop.
        playNew(list != null ? list.getCurrentIndex() : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Records the state in the shared playlist first (screens redraw their rows from it), then
     * broadcasts it. The service stays in the foreground, with its notification, until it stops.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        Playlist list = playlist;
        if (list != null)
        {
            list.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);

        if (newState != PlaybackState.Stopped)
        {
            // Every state other than Stopped refreshes the notification, e.g. its title after a
            // track change.
            startForeground(NOTIFICATION_ID, buildNotification(list));
        }
        else
        {
            stopForeground(true);
            // Stopping also ends the service; clients still bound keep it alive until they unbind.
            stopSelf();
        }
    }

    /** Its tap opens the playing screen (the activity class named by the playlist id). */
    private Notification buildNotification(Playlist list)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (list != null && list.id != null)
        {
            builder.setContentText(list.title);
            // The playlist id is used as the activity class name; the fromNotification extra marks
            // the launch.
            Intent open = new Intent().setClassName(this, list.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT means one shared PendingIntent, updated to
            // the latest playlist.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Only swaps the playlist (it may be null); whatever plays goes on. A new playlist that holds
     * the playing or paused track points at it, so that the next, previous and following track
     * are taken from there; one that does not hold it keeps its own index.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        // -1 also when the new playlist is null, is the same object, or nothing is loaded.
        int index = newPlaylist != null && newPlaylist != playlist && state != PlaybackState.Stopped
                ? newPlaylist.indexOf(currentItem) : -1;
        if (index != -1)
        {
            newPlaylist.setCurrentIndex(index);
        }
        playlist = newPlaylist;
    }

    /**
     * Screens call it with false on every hand-over. The service never starts a track on its own,
     * so there is nothing to switch.
     */
    public void setAutoStart(boolean autoStart)
    {
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The current track's title; empty when stopped. */
    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** True while a prepared track is loaded (playing or paused). */
    public boolean hasTrack()
    {
        // Differs from the state: while Preparing there is no track yet.
        return prepared;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** Milliseconds into the track, or -1 when no track is prepared. */
    public int getPosition()
    {
        MediaPlayer mp = player;
        // A player that is not prepared is never asked for its position.
        return prepared && mp != null ? mp.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when unknown. */
    public int getDuration()
    {
        MediaPlayer mp = player;
        return prepared && mp != null ? mp.getDuration() : -1;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /** True when the current track comes over the network rather than from an asset or a file. */
    public boolean isStreaming()
    {
        return streaming;
    }

    /** Seeks a prepared track and reports the new position; does nothing otherwise. */
    public void seekTo(int position)
    {
        if (prepared && player != null)
        {
            // position is in milliseconds; the broadcast reports it as requested, before the seek
            // completes.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        Playlist list = playlist;
        if (list != null)
        {
            // Stored in the playlist itself, so the mode goes with the playlist when setPlaylist
            // swaps it.
            list.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist list = playlist;
        // OFF and SEQUENTIAL are the defaults when there is no playlist.
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayOrder getPlayOrder()
    {
        Playlist list = playlist;
        return list != null ? list.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }
}
