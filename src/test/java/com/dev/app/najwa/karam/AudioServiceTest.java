/*
 * Drives one AudioService directly through start intents and checks the state it broadcasts. setUp
 * registers a local receiver that records each STATE_CHANGED broadcast's state name, or "ERROR
 * <message>" for an error broadcast, into events. It also gives the three track URLs a 1000 ms
 * length. start() sends an action with a track index and then idles the main looper so the
 * player's posted callbacks run; finishTrack advances the clock by one track length to make the
 * player complete. Each test then compares the playlist index, the playing flag and the exact
 * event order.
 */
package com.dev.app.najwa.karam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of the extra keys the service reads and writes.
     */
    private static final String EXTRA = "com.dev.app.najwa.karam.extra.";

    private AudioService service;
    /**
     * Filled in broadcast order by the receiver, so tests can compare whole sequences.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp()
    {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.dev.app.najwa.karam.broadcast.STATE_CHANGED");
        filter.addAction("com.dev.app.najwa.karam.broadcast.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // An error broadcast carries no STATE extra, so its message is recorded instead.
                events.add(state != null ? state : "ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        for (String name : new String[]{"a", "b", "c"})
        {
            // 1000 ms per track, so one finishTrack step is exactly enough to reach completion.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(name)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Built after the receiver is registered, so no broadcast from creation onward is missed.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static String url(String name)
    {
        return "http://localhost/" + name + ".mp3";
    }

    private static Playlist playlist(String id)
    {
        Playlist playlist = new Playlist(Arrays.asList(
                new AudioItem(url("a"), "A", null, AudioItem.TrackType.REMOTE),
                new AudioItem(url("b"), "B", null, AudioItem.TrackType.REMOTE),
                new AudioItem(url("c"), "C", null, AudioItem.TrackType.REMOTE)));
        playlist.id = id;
        return playlist;
    }

    private void start(String action, int index)
    {
        // Actions that take no index pass -1; every start uses start id 1.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack()
    {
        // Moves the clock forward by the track length, 1000 ms, so the playing track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void startIntentsDrivePlaybackAndBroadcastEachState()
    {
        // The playlist id is a screen's class name; the notification's content intent must open
        // that screen.
        Playlist playlist = playlist("com.dev.app.najwa.karam.Audio373514");
        service.setPlaylist(playlist);

        start(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.dev.app.najwa.karam.Audio373514", opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        start(service.getPauseAction(), -1);
        start(service.getPlayAction(), 0);
        start(service.getNextAction(), -1);
        assertEquals("B", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        start(service.getStopAction(), -1);

        // Trace: play gives Preparing, Playing; pause gives Paused; play again resumes with only
        // Playing; next prepares track B, giving Preparing, Playing; stop gives Stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped"),
                events);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void completionFollowsTheRepeatMode()
    {
        Playlist playlist = playlist("one");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Repeat-one on track 1: after completion the same index plays again.
        start(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Next moves from 1 to 2, the last track; with repeat-all, completion wraps round to 0.
        start(service.getNextAction(), -1);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        start(service.getPlayAction(), 2);
        // Cleared after the start so that only what completion broadcasts is left; with repeat off
        // on the last track, that is Stopped alone and the index becomes -1.
        events.clear();
        finishTrack();
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Stopped"), events);
    }

    @Test
    public void aHandedOverPlaylistWithoutThePlayingTrackKeepsItsIndex()
    {
        service.setPlaylist(playlist("one"));
        start(service.getPlayAction(), 1);
        // This playlist lacks track b, which is playing, so handing it over must leave its own
        // index 0 as set.
        Playlist other = new Playlist(Arrays.asList(new AudioItem(url("c"), "C", null, AudioItem.TrackType.REMOTE)));
        other.setCurrentIndex(0);

        service.setPlaylist(other);

        assertEquals(0, other.getCurrentIndex());
    }

    @Test
    public void aFailingDataSourceSendsErrorAfterStopped()
    {
        // Only track b fails; playing index 1 broadcasts Preparing and Stopped, then an error
        // naming title B.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("b")), new IOException("unreachable"));
        service.setPlaylist(playlist("fail"));

        start(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Stopped", "ERROR Unable to play B"), events);
    }

    @Test
    public void downloadThenPlayWaitsForItsPlaylistToLoad()
    {
        Context context = RuntimeEnvironment.getApplication();
        service.setPlaylist(playlist("other"));
        // The load intent names the wanted playlist's manager class; the service is to start it
        // through the pending intent.
        Intent load = new Intent().setClassName(context, "com.dev.app.najwa.karam.Audio373514_PlaylistManager");
        Intent play = new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "wanted")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        // The wanted id differs from the current playlist's id, "other", so the service starts the
        // load intent instead of playing.
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());

        Playlist loaded = playlist("wanted");
        // The static hook hands over the loaded playlist; the service adopts this exact instance
        // and plays index 2.
        AudioService.onPlaylistLoaded(loaded);
        idle();

        assertTrue(service.getPlaylist() == loaded);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
