/*
 * Tests MetadataFetchTask and AssetInfoTask. Each task is run through AsyncTask.execute, the test
 * blocks on get, and then it idles the main looper so the callback posted there reaches a Calls
 * recorder. Status fetching runs against a throwaway com.sun HttpServer on localhost that
 * streamUrl builds and the @After hook stops. Tag reading uses Robolectric's
 * ShadowMediaMetadataRetriever, which is primed with tags or an exception keyed by the same file
 * descriptor, offset and length that the task receives.
 */
package com.dev.app.najwa.karam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    /** Records every callback a task makes. */
    private static class Calls implements MetadataFetchTask.LoadCallback, TrackInfoCallback
    {
        final List<Object> made = new ArrayList<>();

        @Override
        public void onResult(ShoutcastInfo info)
        {
            made.add(info);
        }

        @Override
        public void onError(String url, int code)
        {
            made.add(code + " " + url);
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            made.add(info);
        }
    }

    private HttpServer server;

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    /** A stand-in SHOUTcast server: /7.html answers browsers with the page, other clients with audio. */
    private String streamUrl(final int status, final String page) throws IOException
    {
        // Port 0 lets the system pick a free port, which is read back below to build the returned
        // URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Only a User-Agent containing Mozilla gets the status page; any other client gets
                // bytes that are not HTML, so the success test passes only if the task sends such
                // an agent.
                byte[] body = (agent != null && agent.contains("Mozilla") ? page : "\u00ff\u00fb audio").getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The URL names /stream, yet only /7.html has a handler, so the task must derive the
        // status page from this URL's host and port.
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    /** Waits for the background work, then runs the callback posted to the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // get rethrows any failure from the background work and gives up after 20 seconds, so a
        // hanging connection cannot stall the suite.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calls fetchStatus(String url) throws Exception
    {
        Calls calls = new Calls();
        finish(new MetadataFetchTask(calls).execute(url));
        return calls;
    }

    @Test
    public void statusTaskReadsTheStatusPageOfTheStreamHost() throws Exception
    {
        // The body has seven comma-separated fields, and the title is the seventh field plus
        // everything after it. That is why the comma in "Song, Live & Loud" survives and &amp;
        // comes back as &.
        String url = streamUrl(200, "<html><body>12,1,40,100,9,128,Song, Live &amp; Loud</body></html>");

        Calls calls = fetchStatus(url);

        assertEquals(1, calls.made.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.made.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, Live & Loud", info.getSongTitle());
    }

    @Test
    public void statusTaskReportsEachFailureOnceWithItsCode() throws Exception
    {
        String badBody = streamUrl(200, "<html><body>Icecast status</body></html>");
        // A 200 reply without the comma list is reported as code -1.
        assertEquals("[-1 " + badBody + "]", fetchStatus(badBody).made.toString());
        // This stops the first server before streamUrl replaces the field, because the @After hook
        // stops only the last one.
        stopServer();

        String missing = streamUrl(404, "<html><body>12,1,40,100,9,128,Song</body></html>");
        // A 404 status gives -3 even though the body holds a valid list.
        assertEquals("[-3 " + missing + "]", fetchStatus(missing).made.toString());

        // Binding a free port and closing it again leaves nothing listening there, so the
        // connection is refused and the code is -2.
        ServerSocket closed = new ServerSocket(0);
        String refused = "http://localhost:" + closed.getLocalPort() + "/stream";
        closed.close();
        assertEquals("[-2 " + refused + "]", fetchStatus(refused).made.toString());
    }

    /**
     * An asset over part of a file. Its close() is only recorded: Robolectric can't close a
     * ParcelFileDescriptor on a JDK that keeps java.io closed.
     */
    private static class Asset extends AssetFileDescriptor
    {
        /**
         * Set by close(); the test checks it to prove the task closed the asset both on success
         * and on failure.
         */
        boolean closed;

        Asset(File file, long offset, long length) throws IOException
        {
            super(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), offset, length);
        }

        @Override
        public void close()
        {
            closed = true;
        }
    }

    @Test
    public void assetTaskReadsTheTagsOfThatAssetAndCallsBackOnFailure() throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets.bin");
        FileOutputStream out = new FileOutputStream(file);
        // 300 zero bytes cover both ranges used below: bytes 100 to 250 for the song and the whole
        // file for the broken asset.
        out.write(new byte[300]);
        out.close();
        Asset song = new Asset(file, 100, 150);
        // The task must hand the retriever this descriptor with offset 100 and length 150, or the
        // primed tags are not found.
        DataSource source = DataSource.toDataSource(song.getFileDescriptor(), 100, 150);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Calls calls = new Calls();
        finish(new AssetInfoTask(calls).execute(song));

        assertEquals(1, calls.made.size());
        TrackInfo info = (TrackInfo) calls.made.get(0);
        assertEquals("Title", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertTrue(song.closed);

        Asset broken = new Asset(file, 0, 300);
        // Registering an exception for the whole-file range makes the shadow retriever throw when
        // the task opens that range.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), 0, 300),
                new IllegalArgumentException("not a media file"));
        Calls failed = new Calls();
        finish(new AssetInfoTask(failed).execute(broken));

        assertEquals(1, failed.made.size());
        // A failure is still reported once, as onTrackInfo(null), rather than skipped.
        assertNull(failed.made.get(0));
        assertTrue(broken.closed);
    }
}
