/*
 * Runs the same end-to-end checks against every player screen class that exists, and each run
 * opens its screen through the launcher as a tap would. setUp copies the media tree into a
 * temporary directory, serves it from a LocalMediaServer on AppHost.MEDIA_PORT and creates an
 * AppHost. tearDown leaves the screen, stops both and deletes the copy, so tests may delete served
 * files freely. The step helpers share the controller and activity fields, which open() replaces
 * and leave() clears, and each step ends with host.pump() before the next assertion runs. The view
 * helpers read the screen, its rows and the topmost dialog.
 */
package com.dev.app.najwa.karam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * One test per job of a player screen, run for each screen in the build, or only the
 * one named by -Dscreen=Audio3735NN. Each drives the screen as a user does: opened from the
 * launcher, with AppHost in the device's part and the media host's stand-in on localhost.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AppHost.ManagedDialogs.class)
public class ScreenTest
{
    /**
     * Kept in the launcher's order: open() uses a screen's index here as its list position and
     * asserts the title found there.
     */
    private static final String[] SCREENS = { "Audio373514", "Audio373516", "Audio373535", "Audio373536",
            "Audio373541", "Audio373544", "Audio373545", "Audio373547" };
    /**
     * Row positions shared by all tests; PlaylistTest checks that in every screen 0 is an asset, 2
     * a downloadable remote file and 3 a live stream.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 2;
    private static final int LIVE = 3;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Empty unless -Dscreen is given, in which case only that screen runs.
        String only = System.getProperty("screen", "");
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String screen : SCREENS)
        {
            try
            {
                // With initialize set to false, this only checks that the class can be loaded,
                // without running its static initializers.
                Class.forName(ScreenTest.class.getPackage().getName() + "." + screen, false, ScreenTest.class.getClassLoader());
                if (only.isEmpty() || only.equals(screen))
                {
                    // One argument per run, passed to the constructor; the name pattern labels
                    // each run with its screen.
                    screens.add(new Object[] { screen });
                }
            }
            catch (ClassNotFoundException e)
            {
                // not in the build yet
            }
        }
        return screens;
    }

    private final String screen;
    private Context app;
    private File mediaRoot;
    private LocalMediaServer media;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // A copy of the media host's files, so that a test can take some away.
        mediaRoot = Files.createTempDirectory("media").toFile();
        Path from = Paths.get("stubs/media");
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path file : (Iterable<Path>) files::iterator)
            {
                // Files.walk visits a directory before its contents, and copying a directory
                // creates it empty, so each target directory exists before the files that go into
                // it.
                Files.copy(file, mediaRoot.toPath().resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Bound to the fixed media port because the screens' remote tracks are fetched from this
        // server: deleting a file from mediaRoot makes those fetches fail in the tests below.
        media = new LocalMediaServer(mediaRoot, AppHost.MEDIA_PORT);
        // Another run on this machine may hold the media host's port for a while.
        for (long end = System.currentTimeMillis() + 180000; ; Thread.sleep(500))
        {
            try
            {
                media.start();
                break;
            }
            catch (BindException e)
            {
                assertTrue("port " + AppHost.MEDIA_PORT + " stays taken", System.currentTimeMillis() < end);
            }
        }
        // A new AppHost is created per test, and tearDown stops it.
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception
    {
        // leave() and host.stop() run first, and finally makes sure the server is stopped and the
        // copy removed even if they throw.
        try
        {
            leave();
            host.stop();
        }
        finally
        {
            media.stop();
            try (Stream<Path> files = Files.walk(mediaRoot.toPath()))
            {
                // Reverse order puts every path before its parent, so each directory is already
                // empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    @Test
    public void opensFromTheLauncherWithTitleTracksAndControls_UpGoesBack()
    {
        open();
        assertEquals(string(screen + "_activity_title"), activity.getTitle().toString());
        // The screen must list at least the four fixed rows, and before any tap the status line
        // shows no_track.
        assertTrue(adapter().getItemCount() >= 4);
        assertEquals(tracks()[ASSET], ((TextView) row(ASSET).findViewById(R.id.audio_row_title)).getText().toString());
        assertTrue(shown(R.id.play) && shown(R.id.prev) && shown(R.id.next) && shown(R.id.seekbar));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        // Up is handled as the home menu item: it starts MainActivity and finishes this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapPlaysAndTheControlsDriveIt()
    {
        open();
        tap(ASSET);
        assertEquals(tracks()[ASSET], text(R.id.track_title));
        // The asset lasts 0:30; after 3 s of clock the seek bar, counting milliseconds, has passed
        // 2000.
        assertEquals("0:30", text(R.id.time_total));
        assertPlaying(true);
        later(3000);
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);

        click(R.id.pause);
        assertPlaying(false);
        click(R.id.play);
        assertPlaying(true);
        click(R.id.next);
        assertEquals(tracks()[ASSET + 1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(tracks()[ASSET], text(R.id.track_title));

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a drag to 20000 would, with fromUser true; a second later the bar
        // has not fallen back below that value.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        later(1000);
        assertTrue(seekBar.getProgress() >= 20000);

        // Playback outlives the activity: after leave() and a new open(), the same track is still
        // current and playing.
        leave();
        open();
        assertEquals(tracks()[ASSET], text(R.id.track_title));
        assertPlaying(true);

        // Stop from the options menu ends playback and clears the track from the status line.
        option(R.id.stop);
        assertPlaying(false);
        assertFalse(tracks()[ASSET].equals(text(R.id.track_title)));
    }

    @Test
    public void repeatAndShuffleCycleAreKeptAndFollowed()
    {
        open();
        // Each tap moves repeat one step, off → one track → all tracks → off, with a toast per
        // step; shuffle toggles on and off.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_black_24dp);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // Options set from the menu must survive leave() and open(): the checked items and the
        // repeat icon come back.
        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_on);
        leave();
        open();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp);

        tap(ASSET);
        // With one-track repeat, after TRACK_MILLIS plus 2000 ms the same asset is still current
        // and playing.
        later(AppHost.TRACK_MILLIS + 2000);
        assertEquals(tracks()[ASSET], text(R.id.track_title));
        assertPlaying(true);
    }

    @Test
    public void theContextMenuPlaysPausesResumesRestartsAndStopsThatTrack()
    {
        open();
        choose(ASSET + 1, R.string.audio_context_menu_play);
        assertEquals(tracks()[ASSET + 1], text(R.id.track_title));
        assertPlaying(true);
        choose(ASSET + 1, R.string.audio_context_menu_pause);
        assertPlaying(false);
        choose(ASSET + 1, R.string.audio_context_menu_resume);
        assertPlaying(true);
        // After 5 s of play, restart brings the bar back under 3000 ms within a second.
        later(5000);
        choose(ASSET + 1, R.string.audio_context_menu_restart);
        later(1000);
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() < 3000);
        choose(ASSET + 1, R.string.audio_context_menu_stop);
        assertPlaying(false);
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream()
    {
        open();
        // The tags the device would read: any asset the app opens, and the remote file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        String remote = activity.getResources().getStringArray(array(screen + "_track_files"))[REMOTE];
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");

        choose(ASSET, R.string.audio_context_menu_track_info);
        assertEquals(tracks()[ASSET], info(R.id.title_text));
        assertEquals("Asset artist", info(R.id.artist_text));
        // button1 is the dialog's positive button, and pressing it closes the dialog before the
        // next choice.
        press(android.R.id.button1);

        choose(REMOTE, R.string.audio_context_menu_track_info);
        assertEquals(tracks()[REMOTE], info(R.id.title_text));
        assertEquals("Remote album", info(R.id.album_text));
        press(android.R.id.button1);

        choose(LIVE, R.string.audio_context_menu_track_info);
        // For the live stream, the title joins the track title with the stream's current title,
        // and the stream details include its bitrate.
        assertTrue(info(R.id.title_text).startsWith(tracks()[LIVE]));
        assertTrue(info(R.id.title_text).endsWith("Live Tone Hour"));
        assertTrue(info(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
        press(android.R.id.button1);

        // Selected without a pump, so the lookup is still in progress and its progress dialog is
        // the latest one. Cancelling it and then pumping must bring up no info dialog, so the
        // latest dialog stays the cancelled one.
        activity.onContextItemSelected(contextMenuItem(LIVE, R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        host.pump();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());

        // With this file gone from the served copy, the live info falls back to the plain track
        // title and hides the stream details.
        assertTrue(new File(mediaRoot, "7.html").delete());
        choose(LIVE, R.string.audio_context_menu_track_info);
        assertEquals(tracks()[LIVE], info(R.id.title_text));
        assertFalse(dialogView(R.id.shoutcast_text).isShown());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSound()
    {
        open();
        // Write-settings access is denied first, so the screen explains its request and OK opens
        // the system write-settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(ASSET, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialogView(android.R.id.message)).getText().toString());
        press(android.R.id.button1);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings with access granted leads to a storage permission request;
        // granting it and delivering the result lets the asset become the notification sound.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        host.pump();
        Uri asset = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(asset);

        // A remote file that is not downloaded is fetched; one the host no longer has sets nothing.
        choose(REMOTE, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.ringtone_service_sound_set, activity.getString(R.string.notification_sound),
                tracks()[REMOTE]), ShadowToast.getTextOfLatestToast());
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(tracks()[REMOTE], rows.get(rows.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        assertFalse(asset.equals(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION)));
        String remote = activity.getResources().getStringArray(array(screen + "_track_files"))[REMOTE];
        // Removing the served file at the URL's path makes the fetch fail, so no ringtone is set
        // and the screen toasts that it could not set one.
        assertTrue(new File(mediaRoot, Uri.parse(remote).getPath()).delete());
        choose(REMOTE, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.ringtone_service_unable_to_set, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // A live stream is refused as an alarm sound.
        choose(LIVE, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        assertNotNull(contextMenuItem(ASSET, R.string.audio_context_menu_ringtone));
        // The ringtone entry is offered only while the device has a phone type, and
        // PHONE_TYPE_NONE removes it.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextMenuItem(ASSET, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void shareCarriesTheTracksText()
    {
        open();
        // Both share routes send ACTION_SEND with the track title in the text: the row's context
        // menu for any track, and the options menu for the current one.
        choose(REMOTE, R.string.audio_context_menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(tracks()[REMOTE]));

        tap(ASSET);
        option(R.id.share);
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(tracks()[ASSET]));
    }

    @Test
    public void downloadPlayCancelAndRemove()
    {
        open();
        // The row's entries follow the download state: download_only before the download,
        // remove_downloaded after it.
        choose(REMOTE, R.string.audio_context_menu_download_only);
        assertNotNull(contextMenuItem(REMOTE, R.string.audio_context_menu_remove_downloaded));
        choose(REMOTE, R.string.audio_context_menu_remove_downloaded);
        assertNotNull(contextMenuItem(REMOTE, R.string.audio_context_menu_download_only));

        choose(REMOTE, R.string.audio_context_menu_download_and_play);
        assertEquals(tracks()[REMOTE], text(R.id.track_title));
        assertPlaying(true);
        assertNotNull(contextMenuItem(REMOTE, R.string.audio_context_menu_remove_downloaded));
        choose(REMOTE, R.string.audio_context_menu_remove_downloaded);

        // This starts the download without host.pump(), idling only the main looper, so the cancel
        // entry is taken while the download is under way. Cancelling must start the FileDownloader
        // CANCEL action, which is looked for among all started services.
        activity.onContextItemSelected(contextMenuItem(REMOTE, R.string.audio_context_menu_download_only));
        shadowOf(Looper.getMainLooper()).idle();
        activity.onContextItemSelected(contextMenuItem(REMOTE, R.string.audio_context_menu_cancel_download));
        boolean cancelled = false;
        for (Intent started : shadowOf(activity.getApplication()).getAllStartedServices())
        {
            cancelled |= "com.dev.app.najwa.karam.FileDownloader.action.CANCEL".equals(started.getAction());
        }
        assertTrue(cancelled);
    }

    @Test
    public void thePlaylistIsExpandedFromItsFeedOrBuiltFromTheResources() throws Exception
    {
        int files = app.getResources().getStringArray(array(screen + "_track_files")).length;
        // A screen without a feed shows exactly its resource files.
        if (!Playlist.isExpandable(app, array(screen + "_track_types"), array(screen + "_track_files")))
        {
            open();
            assertEquals(files, adapter().getItemCount());
            return;
        }
        open();
        // When expanded, the feed entry becomes its two episodes, one row more than the files, and
        // the result is saved under the screen's name in the files directory.
        assertEquals("the feed's two episodes", files + 1, adapter().getItemCount());
        File saved = new File(activity.getFilesDir(), screen + "_playlist.json");
        assertTrue(saved.exists());

        // A refresh that puts a new episode above the playing one: Next goes on from the playing one.
        tap(files - 1);
        // substring(5) drops the Audio prefix, so Audio373514 reads feeds/373514.xml.
        File feed = new File(mediaRoot, "feeds/" + screen.substring(5) + ".xml");
        String episodes = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
        // Inserts a new first item, Episode 0, ahead of the feed's existing items.
        Files.write(feed.toPath(), episodes.replaceFirst("<item>", "<item><title>Episode 0</title>"
                + "<enclosure url=\"http://localhost:8089/episodes/0.wav\" type=\"audio/wav\"/></item><item>").getBytes("UTF-8"));
        Menu menu = optionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the refresh runs, its menu item shows an action view; after the pump the view is
        // removed and the list has grown by one.
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        host.pump();
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals(files + 2, adapter().getItemCount());
        // Next follows on from the playing episode rather than from its old row, and so reaches
        // Episode 2.
        click(R.id.next);
        assertEquals("Episode 2", text(R.id.track_title));
        option(R.id.stop);

        leave();
        // A feed with no episodes: reopening within a day still shows the saved playlist, files +
        // 2 rows.
        Files.write(feed.toPath(), "<rss version=\"2.0\"><channel><title>No episodes</title></channel></rss>".getBytes("UTF-8"));
        open();
        assertEquals("loaded from the saved file", files + 2, adapter().getItemCount());

        leave();
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // A regex rewrites the saved timestamp to 25 h ago, so the screen expands again from the
        // empty feed: files - 1 rows, with the feed entry gone and no episodes added.
        long dayOld = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayOld).getBytes("UTF-8"));
        open();
        assertEquals("expanded again", files - 1, adapter().getItemCount());

        leave();
        // Without the saved file the screen also expands afresh, then saves the result again.
        assertTrue(saved.delete());
        open();
        assertEquals("expanded again", files - 1, adapter().getItemCount());
        assertTrue(saved.exists());
    }

    @Test
    public void goToCurrentTrackToastsOnlyWhenNothingPlays()
    {
        open();
        // With nothing current, the entry only toasts no_current_track; after a tap it toasts
        // nothing, as reset() left the latest toast null.
        option(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tap(REMOTE);
        ShadowToast.reset();
        option(R.id.goto_current_track);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText()
    {
        open();
        tap(ASSET);
        choose(LIVE, R.string.audio_context_menu_track_info);
        String title = info(R.id.title_text);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, so activity is fetched again from the
        // controller before any view is read.
        controller.configurationChange(landscape);
        activity = controller.get();
        host.pump();

        // The track info dialog and the status line both carry over to the new instance.
        assertEquals(title, info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals(tracks()[ASSET], text(R.id.track_title));
    }

    // Steps ----------------------------------------------------------------------------------------

    /** Starts the launcher, taps this screen's title and starts the screen from that intent. */
    private void open()
    {
        // Builds a new launcher each time and clicks the row at this screen's index in SCREENS.
        // The target class comes from the recorded intent and is created with that intent through
        // setup(), and an unknown class name fails the test as an AssertionError.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        int position = Arrays.asList(SCREENS).indexOf(screen);
        assertEquals(string(screen + "_activity_title"), list.getAdapter().getItem(position));
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        try
        {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
        activity = controller.get();
        host.pump();
    }

    private void leave()
    {
        // Null when nothing is open, so a second call does nothing; tearDown always calls this,
        // including after tests that already left.
        if (controller != null)
        {
            // The lifecycle runs pause, stop, destroy in that order, as when the user leaves the
            // screen.
            controller.pause().stop().destroy();
            controller = null;
            host.pump();
        }
    }

    private void click(int id)
    {
        view(id).performClick();
        host.pump();
    }

    /** Taps the row of the track at this position. */
    private void tap(int position)
    {
        row(position).performClick();
        host.pump();
    }

    /** Runs the app for this long, as the clock goes on. */
    private void later(int millis)
    {
        // Advances the main looper's clock by millis, running the tasks that fall due, then pumps
        // the host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    /** The track's context menu entry with this title, as the list builds it, or null. */
    private MenuItem contextMenuItem(int position, int title)
    {
        // A real menu rather than a proxy, filled by the row's own createContextMenu; the first
        // entry whose title matches is returned, and null when none does.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle()))
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int position, int title)
    {
        MenuItem item = contextMenuItem(position, title);
        // The title serves as the failure message, so the report names a missing entry.
        assertNotNull(activity.getString(title), item);
        activity.onContextItemSelected(item);
        host.pump();
    }

    private Menu optionsMenu()
    {
        // A fresh menu is created and prepared on every call, so its checked states and visibility
        // reflect the activity as it is now.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void writeSettings(int mode)
    {
        // Sets the write-settings app-op mode that this app's uid and package report.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private void option(int id)
    {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        host.pump();
    }

    // What the user sees -----------------------------------------------------------------------------

    private View view(int id)
    {
        return activity.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        // Gives false for a view this layout lacks, rather than a NullPointerException.
        return view(id) != null && view(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(boolean playing)
    {
        // Playing means pause is visible and play is not, and not playing means the reverse.
        assertEquals(playing, shown(R.id.pause));
        assertEquals(!playing, shown(R.id.play));
    }

    private void assertIcon(int id, int drawable)
    {
        Drawable icon = ((ImageView) view(id)).getDrawable();
        // Compares the resource id the drawable was created from, not the drawable itself.
        assertEquals(drawable, shadowOf(icon).getCreatedFromResId());
    }

    /** Presses a button of the dialog that is up. */
    private void press(int button)
    {
        dialogView(button).performClick();
        host.pump();
    }

    private View dialogView(int id)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog has already closed, so callers read only a dialog that is
        // up.
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    /** A text of the track info dialog that is up. */
    private String info(int id)
    {
        return ((TextView) dialogView(id)).getText().toString();
    }

    private RecyclerView.Adapter<?> adapter()
    {
        return ((RecyclerView) view(R.id.recycler)).getAdapter();
    }

    /** The row of this position, laid out as on a phone. */
    private View row(int position)
    {
        // Measures and lays out the whole window at 480 × 1600 on every call, so holders exist for
        // rows added since the last layout; a row beyond the laid-out height gets no holder and
        // fails the assertion.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private String[] tracks()
    {
        return activity.getResources().getStringArray(array(screen + "_track_titles"));
    }

    private int array(String name)
    {
        // getIdentifier returns 0 for an unknown name.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    private String string(String name)
    {
        // getString throws when the name does not resolve, which fails the test at once.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }
}
