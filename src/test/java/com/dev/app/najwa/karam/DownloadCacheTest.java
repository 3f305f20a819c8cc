/*
 * Tests the download cache end to end against an in-process HTTP server on a free loopback port:
 * AudioCacheService, FileDownloader and the map behind them. serve() picks the reply by path: a
 * redirect, an HTML page, a 404, a normal track, and a slow track held on a latch. Services are
 * built as Robolectric controllers and kept in services so tearDown destroys them. runNextService
 * takes the next start intent the app issued and runs that IntentService's work on the test
 * thread. Every broadcast from the cache or the downloader lands in received, and the tests count
 * it by action.
 */
package com.dev.app.najwa.karam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest
{
    private static final String P = "com.dev.app.najwa.karam.";
    /**
     * The body of every successful track reply, compared byte for byte with the downloaded file.
     */
    private static final byte[] TRACK = "not really audio, but bytes all the same".getBytes();

    /**
     * Opens when the server receives /slow.mp3, so a test knows the download is in flight before
     * cancelling it.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the slow reply back; the test and tearDown both open it, so no server thread waits the
     * full 10 s.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Written from the main looper when it is idled, and read by count.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every cache service a test built, destroyed in tearDown unless a test already removed and
     * destroyed it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED"})
        {
            filter.addAction(P + action);
        }
        // Adding the default category lets broadcasts that carry it match as well; broadcasts with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // Released before stopping the server, so a handler blocked on the slow track can finish.
        slowRelease.countDown();
        server.stop(0);
        // The broadcast manager outlives a test, so each test's services and receiver leave it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : services)
        {
            // Destroying each cache service ends its work, so it does not run into the next test.
            service.destroy();
        }
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        byte[] body = TRACK;
        String type = "audio/mpeg";
        if (path.equals("/moved"))
        {
            exchange.getResponseHeaders().add("Location", "/track.mp3");
            // A 302 to /track.mp3 with no body; the downloader must follow it to get the track.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        if (path.equals("/page.mp3"))
        {
            // The URL looks like audio but is served as HTML, which the tests expect to end in an
            // error.
            type = "text/html; charset=utf-8";
        }
        else if (path.equals("/slow.mp3"))
        {
            slowRequested.countDown();
            try
            {
                // Waits up to 10 s for the test to release it; an interrupt is kept on the thread.
                slowRelease.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            // 3 << 20 is 3,145,728 zero bytes, so the body is still being sent when the cancel
            // arrives.
            body = new byte[3 << 20];
        }
        else if (!path.equals("/track.mp3"))
        {
            // Any other path, such as /missing.mp3, gets a 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
        catch (IOException e)
        {
            // the client stopped reading
        }
    }

    @Test
    public void downloadLandsInCacheAndTheMapSurvivesSaveAndReload() throws Exception
    {
        AudioCacheService service = newCacheService();
        // Switching the file starts a loader service, which must run before any download.
        service.switchFile("audio_cache.dat");
        runNextService(); // the loader: no file yet
        String url = base + "/moved";

        download(service, url);

        CacheItem item = service.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(service.getFilePath(item.fileName));
        // The file sits directly in the current cache's directory, and its bytes are the served
        // ones.
        assertEquals(new File(service.currentCache.getDirectory()), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Asked again, the track is already there: no download starts, and the notification stays away.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no download left, the service has started a saver that writes the map to
        // audio_cache.dat.
        runNextService(); // the saver, started once the last download ended
        // Dropping the in-memory map makes the next service load the saved file instead of reusing
        // what is in memory.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService restarted = newCacheService();
        restarted.switchFile("audio_cache.dat");
        runNextService(); // the loader
        assertTrue(restarted.isCached(url));
        // The reloaded entry points at the same file that was downloaded earlier.
        assertEquals(file.getPath(), restarted.getFilePath(url));
    }

    @Test
    public void cancelStopsADownload() throws Exception
    {
        AudioCacheService service = newCacheService();
        String url = base + "/slow.mp3";
        // Called directly instead of through an intent; the path is taken before the cancel so its
        // deletion can be checked.
        service.downloadFile(url);
        String path = service.getFilePath(url);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class).create().withIntent(nextStartedService()).startCommand(0, 1);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

        service.cancelDownload(url);
        // The cancel reaches the same downloader as a second start intent, with start id 2, and
        // makes it stop itself.
        downloader.withIntent(nextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Only now is the slow reply released, so the worker's download ends after the cancel.
        slowRelease.countDown();

        await(() -> count("FileDownloader.broadcast.CANCELLED") == 2); // from the cancel and from the worker
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        // A cancelled download sends neither a success nor an error broadcast.
        assertEquals(0, count("FileDownloader.broadcast.DOWNLOADED") + count("FileDownloader.broadcast.ERROR"));

        // A cancel that matches no download is queued like any intent, and is no download itself.
        ServiceController<FileDownloader> idle = Robolectric.buildService(FileDownloader.class).create()
                .withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "/other.mp3"))
                .startCommand(0, 1);
        // The queued cancel is handled on the worker thread; waiting for it makes the error count
        // below final.
        AppHost.awaitWorker(idle.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("FileDownloader.broadcast.ERROR"));
        idle.destroy();
    }

    @Test
    public void deleteRemovesTheFileAndItsEntry() throws Exception
    {
        AudioCacheService service = newCacheService();
        String url = base + "/track.mp3";
        download(service, url);
        String path = service.getFilePath(url);
        assertTrue(new File(path).exists());

        // Delete uses start id 2, after the download's 1.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);

        await(() -> count("AudioCache.broadcast.DELETED") == 1);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // After deletion the entry stays in the map, reset to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);

        // The service may end while the file is still being deleted.
        download(service, url);
        path = service.getFilePath(url);
        // Start id 3, the third start command for this service.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 3);
        // Removed from the list as it is destroyed, so tearDown does not destroy it a second time.
        services.remove(0).destroy();
        await(() -> count("AudioCache.broadcast.DELETED") == 2);
        assertFalse(new File(path).exists());
    }

    @Test
    public void badUrlsSendTheErrorBroadcast() throws Exception
    {
        AudioCacheService service = newCacheService();
        // A 404, an HTML reply and a string that is not a URL; each must fail the same way.
        for (String url : new String[] {base + "/missing.mp3", base + "/page.mp3", "no url"})
        {
            // Cleared per URL, so each count refers to that URL alone.
            received.clear();
            download(service, url);

            assertEquals(url, 1, count("FileDownloader.broadcast.ERROR"));
            assertEquals(url, 1, count("AudioCache.broadcast.ERROR"));
            // Each failure sets the entry to ERROR and leaves no file behind.
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void mergeKeepsOneDownloadPerTrackAndDeletesTheOther() throws Exception
    {
        AudioCacheMap.setDirectory(RuntimeEnvironment.getApplication());
        // Both maps share the directory set just above, so theirs' path for "a" lies where mine
        // can delete it.
        AudioCacheMap mine = new AudioCacheMap(null);
        AudioCacheMap theirs = new AudioCacheMap(null);
        List<String> deleted = new ArrayList<>();
        // Records key, path and result of each deletion the merge makes; it is called
        // asynchronously, hence the wait below.
        mine.deleteListener = (key, path, success) -> deleted.add(key + " " + path + " " + success);
        mine.setFileName("a", "a1.mp3");
        mine.setCached("a", true);
        // Mine has "a" downloaded as a1.mp3 and "b" only queued; theirs has both downloaded.
        mine.setStatus("b", CacheItem.CacheState.QUEUED);
        theirs.setFileName("a", "a2.mp3");
        theirs.setCached("a", true);
        theirs.setFileName("b", "b.mp3");
        theirs.setCached("b", true);
        // Only the losing copy of "a" exists on disk, so the deletion can be seen.
        File duplicate = new File(theirs.getPath("a"));
        duplicate.getParentFile().mkdirs();
        assertTrue(duplicate.createNewFile());

        mine.merge(theirs);

        await(() -> !deleted.isEmpty());
        // Mine keeps its own a1.mp3, and theirs' a2.mp3 is the file deleted, successfully.
        assertEquals("a " + duplicate.getPath() + " true", deleted.get(0));
        assertFalse(duplicate.exists());
        assertEquals("a1.mp3", mine.getItem("a").fileName);
        // For "b" mine had only a queued entry, so theirs' download is taken over.
        assertTrue(mine.isCached("b"));
        assertEquals("b.mp3", mine.getItem("b").fileName);
    }

    @Test
    public void downloadsCutOffBySavingComeBackQueued() throws Exception
    {
        AudioCacheMap saved = new AudioCacheMap(null);
        // An entry saved mid-download has no finished file.
        saved.setStatus("a", CacheItem.CacheState.DOWNLOADING);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        saved.save(bytes);

        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(new ByteArrayInputStream(bytes.toByteArray()));

        // Loading turns DOWNLOADING into QUEUED, so the track is fetched again instead of being
        // left half done.
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("a"));
    }

    private AudioCacheService newCacheService()
    {
        // Created, not started; the controller is kept so tearDown can destroy the service.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    /** Asks the service for url as a screen does, and runs the FileDownloader it starts. */
    private void download(AudioCacheService service, String url) throws Exception
    {
        // Start id 1 in every call; tests that send more intents number them from 2.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        runNextService();
    }

    private Intent nextStartedService()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs the next started IntentService's work on this thread, then the main looper. */
    private void runNextService() throws Exception
    {
        Intent intent = nextStartedService();
        // The class comes from the intent the app started, such as FileDownloader or the cache's
        // loader and saver.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so reflection opens it; called here, the work finishes
        // before invoke returns, without the worker thread.
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Delivers the broadcasts that the work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String action)
    {
        int count = 0;
        for (Intent intent : received)
        {
            // Matches the full action name, so the cache's ERROR and the downloader's ERROR are
            // counted apart.
            count += intent.getAction().equals(P + action) ? 1 : 0;
        }
        return count;
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper before each check so broadcasts
     * from worker threads arrive; it fails with "timed out" after that.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
