/*
 * Exercises Playlist and its nested builder, loader and expander under Robolectric, against the
 * app's own resources and files directory. The build helper assembles any screen's playlist from
 * four parallel resource arrays found by name. The tests then cover the contents of every screen,
 * saving to and reloading from JSON, and how loading fails. They also cover feed expansion served
 * by a LocalMediaServer on loopback, stepping under each repeat mode, and a shuffled play order
 * that leaves track indices alone.
 */
package com.dev.app.najwa.karam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * One application context is shared by all tests; files saved through it land in its files
     * directory, which the stale-file test reads directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resolves the four arrays by name, and getIdentifier yields 0 for a name that is not a
     * resource. The key and id embed the screen number, and repeat mode is fixed to ALL_TRACKS,
     * which the reload test checks survives a save.
     */
    private Playlist build(String screen)
    {
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio" + screen + "/playlist_841748_532887_" + screen;
        builder.id = "com.dev.app.najwa.karam.Audio" + screen;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder = builder.withResources(context, res.getIdentifier("Audio" + screen + "_track_files", "array", pkg),
                res.getIdentifier("Audio" + screen + "_track_titles", "array", pkg),
                res.getIdentifier("Audio" + screen + "_track_descriptions", "array", pkg),
                res.getIdentifier("Audio" + screen + "_track_types", "array", pkg));
        return builder.build();
    }

    @Test
    public void eachScreenHasItsTracksAndFourAreExpandable() throws IOException
    {
        String[] screens = {"373514", "373516", "373535", "373536", "373541", "373544", "373545", "373547"};
        Set<String> expandable = new HashSet<String>();
        for (String screen : screens)
        {
            Resources res = context.getResources();
            // isExpandable takes the types array before the files array, the reverse of the order
            // withResources takes them in.
            if (Playlist.isExpandable(context,
                    res.getIdentifier("Audio" + screen + "_track_types", "array", context.getPackageName()),
                    res.getIdentifier("Audio" + screen + "_track_files", "array", context.getPackageName())))
            {
                expandable.add(screen);
            }
            // Built on the UI thread: the feed entry is left out, the others stay in data order.
            Playlist playlist = build(screen);
            assertEquals("Audio" + screen, playlist.folder);
            // Every screen has four entries at fixed positions: two assets, the remote file at 2
            // and the live stream at 3, which ScreenTest relies on.
            assertEquals(4, playlist.size());
            for (int i = 0; i < 2; i++)
            {
                assertTrue(playlist.getItem(i).isAsset());
                // open throws if the asset is not packaged under the playlist folder, which fails
                // the test; the stream is closed at once.
                context.getAssets().open(playlist.folder + "/" + playlist.getUrl(i)).close();
            }
            assertTrue(playlist.getItem(2).isDownloadable() && playlist.getItem(2).isShareable());
            assertTrue(playlist.getItem(3).source.isLive() && !playlist.getItem(3).isDownloadable());
        }
        // Exactly these four screens count as expandable, so any change to the resources shows up
        // here.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("373514", "373535", "373541", "373545")), expandable);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws IOException
    {
        Playlist saved = build("373516");
        // Shuffle is on with index 2 current, then shuffle() runs, so the saved order differs from
        // the natural one and hasSameOrder after the reload proves that the order was stored.
        saved.playOrder = Playlist.PlayOrder.SHUFFLE;
        saved.setCurrentIndex(2);
        saved.shuffle();
        saved.creator = "someone";
        new Playlist.PlaylistLoader(saved).save(context, "Audio373516_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio373516_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasError());
        // The timestamp is written at save time; a one-minute window allows for a slow run.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist loaded = loader.getPlaylist(context);

        // The reloaded playlist counts as the same one but not as equal, so the checks below name
        // each field that must survive.
        assertTrue(loaded.isSameAs(saved) && !loaded.isEqualTo(saved));
        assertEquals(saved.title, loaded.title);
        assertEquals(saved.key, loaded.key);
        assertEquals(saved.folder, loaded.folder);
        assertEquals("someone", loaded.creator);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++)
        {
            // Tracks are compared pairwise by position, which works because shuffling changes the
            // play order and not the indices.
            assertTrue(AudioItem.areSame(saved.getItem(i), loaded.getItem(i)));
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
        }
        assertTrue(loaded.hasSameOrder(saved));
    }

    @Test
    public void missingStaleAndBrokenFiles() throws Exception
    {
        try
        {
            new Playlist.PlaylistLoader().load(context, "none.json");
            // Reaching fail() means that no FileNotFoundException was thrown for the absent file.
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }

        // A file saved 25 hours ago is older than the managers' one-day limit.
        new Playlist.PlaylistLoader(build("373536")).save(context, "old.json");
        File file = new File(context.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // 25 h is 25 × 3600 × 1000 = 90,000,000 ms before now; the long factor makes the product
        // long.
        long saveTime = System.currentTimeMillis() - 25 * 3600 * 1000L;
        json.put("timestamp", saveTime);
        write(file, json.toString());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "old.json");
        // load still reads the old file and hands back the stored timestamp unchanged; this test
        // does not expect it to reject the file for its age.
        assertEquals(saveTime, loader.timestamp);

        // For truncated JSON, load must throw an IOException other than FileNotFoundException and
        // leave the loader in its error state.
        write(file, "{\"tracks\": [");
        loader = new Playlist.PlaylistLoader();
        try
        {
            loader.load(context, "old.json");
            fail();
        }
        catch (IOException expected)
        {
            assertFalse(expected instanceof FileNotFoundException);
        }
        assertTrue(loader.hasError());

        // Cancelled before it starts, the loader reads nothing.
        loader = new Playlist.PlaylistLoader();
        // With state set directly to CANCELLED, load returns quietly even for a file that does not
        // exist, so no read is attempted.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "none.json");
        assertTrue(loader.isCancelled());
    }

    /**
     * Replaces the file's whole content with the UTF-8 bytes of text.
     */
    private static void write(File file, String text) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandingFetchesTheFeedServedOnLoopback() throws IOException
    {
        // Port 0, with the bound port read back from getPort(), keeps this server clear of the
        // fixed port that ScreenTest uses.
        LocalMediaServer server = new LocalMediaServer(new File("stubs/media"), 0);
        server.start();
        try
        {
            String host = "http://localhost:" + server.getPort();
            String[] titles = {"Tone A", "Podcast", "Live"};
            String[] descriptions = {"a", "b", "c"};
            // Parallel arrays with one entry per track; the middle entry is the feed, to be
            // replaced by its episodes.
            String[] types = {"asset", "feed", "live"};
            Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander("com.dev.app.najwa.karam.Audio373514", "Title");
            // An expander is pending until addTracks and build run it.
            assertTrue(expander.isPending());
            Playlist playlist = expander.addTracks(new String[]{"track1.wav", host + "/feeds/373514.xml",
                    host + "/live.wav"}, titles, descriptions, types).build();

            // Three inputs give four tracks: the asset stays at 0, the feed at 1 becomes its two
            // episodes at 1 and 2, and the live stream shifts to 3.
            assertEquals(4, playlist.size());
            assertEquals("Audio373514", playlist.folder);
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals("Episode 1", playlist.getItem(1).title);
            // The episode's URL is the enclosure address written in the feed file, not one built
            // from host, so it does not follow the server's port.
            assertEquals("http://localhost:8089/episodes/373514_2.wav", playlist.getUrl(2));
            assertTrue(playlist.getItem(2).isDownloadable());
            assertEquals("Sample podcast 373514", playlist.getItem(2).album);
            assertTrue(playlist.getItem(3).source.isLive());
            // After a successful build the expander is neither running, pending nor cancelled.
            assertFalse(expander.isRunning() || expander.isPending() || expander.isCancelled());

            // A missing feed and a page that is no feed fail the whole expansion.
            String[] feed = {"feed"};
            // build reports a failed expansion by returning null, not by throwing.
            assertNull(new Playlist.PlaylistExpander("id", "Title").addTracks(new String[]{host + "/feeds/missing.xml"},
                    titles, descriptions, feed).build());
            assertNull(new Playlist.PlaylistExpander("id", "Title").addTracks(new String[]{host + "/7.html"},
                    titles, descriptions, feed).build());

            expander = new Playlist.PlaylistExpander("id", "Title");
            // Cancelled before addTracks, build returns null and the expander stays cancelled.
            expander.cancel();
            assertNull(expander.addTracks(new String[]{host + "/feeds/373514.xml"}, titles, descriptions, feed)
                    .build());
            assertTrue(expander.isCancelled());
        }
        finally
        {
            // The server is stopped in finally, so the port is released even when an assertion
            // fails.
            server.stop();
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode()
    {
        Playlist playlist = build("373544");
        int last = playlist.size() - 1;

        // Under OFF, a manual step at the last track stays there, while a completed last track
        // leaves no current index (-1); previous at 0 stays at 0.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(last);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // Under ONE_TRACK, completion repeats index 0, but a manual step still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: completion at the last index gives 0, and previous from 0
        // gives the last.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(last);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleChangesThePlayOrderButNotTheIndices()
    {
        Playlist playlist = build("373547");
        // The natural-order URLs are captured before shuffling, to check afterwards that indices
        // did not move.
        String[] urls = new String[playlist.size()];
        for (int i = 0; i < urls.length; i++)
        {
            urls[i] = playlist.getUrl(i);
        }
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();

        Set<Integer> visited = new HashSet<Integer>();
        // Under OFF the loop follows completions until -1. visited.add fails on a repeated index,
        // and the size check after the loop requires every index exactly once, so the shuffled
        // order is a permutation.
        for (int index = playlist.getCurrentIndex(); index != -1; index = playlist.getCurrentIndex())
        {
            assertTrue(visited.add(index));
            // Lookups by URL and by item still return the natural index.
            assertEquals(index, playlist.indexOf(urls[index]));
            assertEquals(index, playlist.indexOf(playlist.getItem(index)));
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        assertEquals(urls.length, visited.size());

        assertTrue(playlist.hasSameOrder(playlist));
        // Another screen's playlist has a different order, and isSameAs(null) gives false rather
        // than an exception.
        assertFalse(playlist.hasSameOrder(build("373544")));
        assertFalse(playlist.isSameAs(null));
    }
}
