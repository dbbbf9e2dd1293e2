package com.valdelio.lgurayolaofln;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.List;

import static com.valdelio.lgurayolaofln.TestSupport.CACHE;
import static com.valdelio.lgurayolaofln.TestSupport.EXTRA;
import static com.valdelio.lgurayolaofln.TestSupport.await;
import static com.valdelio.lgurayolaofln.TestSupport.awaitBroadcast;
import static com.valdelio.lgurayolaofln.TestSupport.nextStarted;
import static com.valdelio.lgurayolaofln.TestSupport.record;
import static com.valdelio.lgurayolaofln.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * C3 save, C4 load, C5 merge and delete, C6 a download for another cache file: AudioCacheService
 * with the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Runs the service that the app started last, which must be of the given class. */
    private void runStarted(Class<? extends Service> worker) {
        Intent intent = nextStarted();
        assertEquals(worker.getName(), intent.getComponent().getClassName());
        run(worker, intent);
    }

    private void writeCacheFile(String filename, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, "/music/" + key);
        map.setCached(key, true);
        map.write(app.openFileOutput(filename, 0));
    }

    private AudioCacheMap readCacheFile(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(app.openFileInput(filename));
        return map;
    }

    private Intent command(String action, String filename) {
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void saveWritesTheCacheOnlyIfChangedWhenAsked() throws IOException {
        List<Intent> received = record(CACHE + "broadcast.SAVED");
        service.setStatus("k3", CacheItem.CacheStatus.DOWNLOADED);
        controller.withIntent(command("SAVE_CACHE", "c3.cache")).startCommand(0, 1);
        runStarted(AudioCacheSaver.class);
        assertEquals("c3.cache", awaitBroadcast(received, CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, readCacheFile("c3.cache").getItem("k3").status);

        controller.withIntent(command("SAVE_CACHE", "c3.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true))
                .startCommand(0, 2);
        assertNull(nextStarted());
    }

    @Test
    public void switchingFilesLoadsThemAndAMissingFileIsAnError() throws IOException {
        List<Intent> received = record(CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
        writeCacheFile("c4.cache", "k4");
        service.setCurrentFile("c4.cache", false);
        runStarted(AudioCacheLoader.class);
        assertEquals("c4.cache", awaitBroadcast(received, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("k4"));
        assertEquals("/music/k4", service.getFilePath("k4"));

        controller.withIntent(command("LOAD_CACHE", "none.cache")).startCommand(0, 1);
        runStarted(AudioCacheLoader.class);
        awaitBroadcast(received, CACHE + "broadcast.ERROR");
    }

    @Test
    public void mergeTakesInAnotherFileAndDeletesIt() throws IOException {
        List<Intent> received = record(CACHE + "broadcast.LOADED");
        writeCacheFile("c5.cache", "k5");
        writeCacheFile("c5-old.cache", "k5-old");
        service.setCurrentFile("c5.cache", false);
        runStarted(AudioCacheLoader.class);
        awaitBroadcast(received, CACHE + "broadcast.LOADED");
        received.clear();

        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "c5-old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("c5-old.cache", awaitBroadcast(received, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("k5"));
        assertTrue(service.isCached("k5-old"));
        assertSame(service.cacheMap, AudioCacheService.getCache("c5.cache"));
        assertNull(AudioCacheService.getCache("c5-old.cache"));
        await(() -> !app.getFileStreamPath("c5-old.cache").exists());
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws IOException {
        List<Intent> received = record(CACHE + "broadcast.DOWNLOADED");
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.valdelio.lgurayolaofln.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", "http://host/k6.mp3")
                        .putExtra(EXTRA + "TO_PATH", "/music/k6.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "c6.cache"));
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(AudioCacheUpdater.class);
        Intent downloaded = awaitBroadcast(received, CACHE + "broadcast.DOWNLOADED");
        assertEquals("http://host/k6.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap saved = readCacheFile("c6.cache");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem("http://host/k6.mp3").status);
        assertTrue(saved.hasFile("http://host/k6.mp3"));
        assertEquals("/music/k6.mp3", saved.getFilePath("http://host/k6.mp3"));
    }
}
