/*
 * Drives AudioCacheService's DOWNLOAD action end to end under Robolectric. Each test starts the
 * service with a DOWNLOAD intent and checks that it started a FileDownloader. It then runs that
 * downloader against an in-process HttpServer on a free loopback port and asserts on the cache
 * item, the file on disk and the recorded broadcasts. One handler picks its response by request
 * path, so it can serve success, a 404, an HTML page or a stalled body. The release latch, the
 * accept field and the controller are shared between the server thread, the tests and tearDown.
 */
package com.valdelio.lgurayolaofln;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.valdelio.lgurayolaofln.TestSupport.CACHE;
import static com.valdelio.lgurayolaofln.TestSupport.EXTRA;
import static com.valdelio.lgurayolaofln.TestSupport.await;
import static com.valdelio.lgurayolaofln.TestSupport.awaitBroadcast;
import static com.valdelio.lgurayolaofln.TestSupport.nextStarted;
import static com.valdelio.lgurayolaofln.TestSupport.record;
import static com.valdelio.lgurayolaofln.TestSupport.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService's DOWNLOAD action, with the FileDownloader it starts, against a local
 * HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    /**
     * The handler sends this body twice, so a complete download is 2 * SONG.length bytes. The
     * declared Content-Length matches that, and the TOTAL_BYTES assertion relies on it.
     */
    private static final byte[] SONG = "ID3 a few bytes of audio".getBytes(StandardCharsets.UTF_8);

    /**
     * Holds back the second half of a /slow response. tearDown also counts it down, so a handler
     * thread still waiting is released before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Holds the Accept header of the last request. It is written on the server's handler thread
     * and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private Application app;
    /**
     * Set by startDownload or directly by a test; tearDown destroys whichever service it holds
     * last.
     */
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service's cache folder is on external storage, so storage is marked mounted before
        // any service is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths ending in .html answer as text/html, a case
            // failedFetchesEndInErrorWithNoFileLeft expects to end in ERROR; every other path
            // answers as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing get a 404 but the same full body, so that case differs
            // from success only in its status code.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length * 2);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SONG);
                body.flush();
                // A /slow request flushes the first copy and then waits on release, so a partial
                // file exists on disk while the transfer is still open.
                if (path.startsWith("/slow")) {
                    release.await();
                }
                body.write(SONG);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Counted down before the server stops, so a /slow handler can finish; counting down an
        // already released latch does nothing.
        release.countDown();
        server.stop(0);
        // Null when a test failed before any service was started.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * FROM_URI names the remote file. The same intent shape is reused for the repeat request that
     * should be answered from the cache.
     */
    private Intent download(String uri) {
        return new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    /** Starts the service with the DOWNLOAD action; returns the FileDownloader intent it started. */
    private Intent startDownload(Intent intent) {
        // create() and then startCommand run onStartCommand at once. Robolectric only records
        // services started from there, so the FileDownloader intent is fetched and checked here,
        // and callers run it themselves.
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        Intent downloader = nextStarted();
        assertEquals(FileDownloader.class.getName(), downloader.getComponent().getClassName());
        return downloader;
    }

    @Test
    public void downloadCachesTheFileAndPlaysIt() throws Exception {
        // All four actions are recorded before anything starts, so no early broadcast is missed.
        // PROGRESS uses the downloader's own action prefix, not CACHE.
        List<Intent> received = record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", "com.valdelio.lgurayolaofln.FileDownloader.broadcast.PROGRESS");
        // An immutable broadcast PendingIntent lets the test see autoplay as a test.AUTOPLAY
        // intent among the app's sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = base + "/songs/song.mp3";
        run(FileDownloader.class, startDownload(download(uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)));
        Intent downloaded = awaitBroadcast(received, CACHE + "broadcast.DOWNLOADED");
        assertNotNull(TestSupport.find(received, CACHE + "broadcast.DOWNLOADING"));
        AudioCacheService service = controller.get();
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(service.isCached(uri));
        assertEquals(item.path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The cached file is named after the URI's last path segment and placed in the service's
        // directory.
        assertEquals(new File(service.getDirectory(), "song.mp3").getPath(), item.path);
        // The full body is SONG twice, so the file is compared with the two copies joined.
        assertArrayEquals((new String(SONG, StandardCharsets.UTF_8) + new String(SONG, StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(item.path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        Intent progress = TestSupport.find(received, "com.valdelio.lgurayolaofln.FileDownloader.broadcast.PROGRESS");
        // At least one progress report has a positive byte count and a total equal to the declared
        // length of 2 * SONG.length.
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) > 0);
        assertEquals(SONG.length * 2, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // A second DOWNLOAD for the same URI on the running service, with startId 2, must answer
        // ALREADY_IN_CACHE with the existing path.
        controller.withIntent(download(uri)).startCommand(0, 2);
        assertEquals(item.path, awaitBroadcast(received, CACHE + "broadcast.ALREADY_IN_CACHE")
                .getStringExtra(EXTRA + "TO_PATH"));
        // nothing is downloading, so nothing holds the service in the foreground
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void failedFetchesEndInErrorWithNoFileLeft() {
        // Two failure paths, a 404 status and a text/html reply, each with its own record list and
        // its own service instance.
        for (String name : new String[] {"/missing.mp3", "/page.html"}) {
            List<Intent> received = record(CACHE + "broadcast.ERROR");
            String uri = base + name;
            run(FileDownloader.class, startDownload(download(uri)));
            awaitBroadcast(received, CACHE + "broadcast.ERROR");
            AudioCacheService service = controller.get();
            assertEquals(name, CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            // No partial file may remain at the path the service uses for this URI.
            assertFalse(name, new File(service.getFilePath(uri)).exists());
            // Destroyed each round so the next iteration builds a fresh service; the controller
            // assigned after the loop is destroyed by tearDown.
            controller.destroy();
        }
        // a download that cannot start holds nothing in the foreground
        controller = Robolectric.buildService(AudioCacheService.class, download("")).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void stoppedDownloadIsCancelled() {
        // /slow stalls after the first copy of SONG until release is counted down.
        String uri = base + "/slow.mp3";
        // The downloader is built as a real service instead of through run, so the test can
        // destroy it in the middle of the transfer.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                startDownload(download(uri))).create().startCommand(0, 1);
        File file = new File(controller.get().getFilePath(uri));
        // Waits until the first half is on disk, which shows the transfer is under way before it
        // is stopped.
        await(() -> file.length() > 0);
        // The downloader is destroyed before the server is released, so the stop happens while the
        // body is still open.
        downloader.destroy();
        release.countDown();
        // The item must end CANCELLED, and then its partial file must be gone.
        await(() -> controller.get().getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(file.exists());
    }
}
