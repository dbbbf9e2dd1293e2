/*
 * Tests AudioCacheService together with the worker services it starts: AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Each worker start is taken with nextStarted, its class
 * is checked, and then it is run explicitly. One service is created in setUp and destroyed in
 * tearDown. Helpers seed state directly through cacheMap and setCached, write cache files to
 * app-private storage with a separate AudioCacheMap, and send actions by calling startCommand
 * again with a new intent. Most assertions first wait for the matching broadcast and only then
 * check files and item state.
 */
package com.valdelio.lgurayolaofln;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static com.valdelio.lgurayolaofln.TestSupport.CACHE;
import static com.valdelio.lgurayolaofln.TestSupport.EXTRA;
import static com.valdelio.lgurayolaofln.TestSupport.await;
import static com.valdelio.lgurayolaofln.TestSupport.awaitBroadcast;
import static com.valdelio.lgurayolaofln.TestSupport.nextStarted;
import static com.valdelio.lgurayolaofln.TestSupport.record;
import static com.valdelio.lgurayolaofln.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Delete, save, load, merge and delete, a download for another cache file, bind and query, and
 * capacity: AudioCacheService, with the workers it starts run as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Created without a start intent; tests later send actions to this same instance through
        // withIntent and startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A file in the cache folder, recorded as the cached file of key. */
    private File cached(String key, String name) throws IOException {
        // The file really exists, so a DELETE has something to remove; its three bytes are not
        // checked anywhere.
        File file = new File(service.getDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The path goes straight into cacheMap, then setCached marks the key, so the key has both
        // a path and the cached flag.
        service.cacheMap.setPath(key, file.getPath());
        service.setCached(key, true);
        return file;
    }

    private void delete(String key) {
        // Every DELETE reuses the running service with startId 1.
        controller.withIntent(new Intent(CACHE + "action.DELETE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key)).startCommand(0, 1);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        List<Intent> received = record(CACHE + "broadcast.DELETED");
        File file = cached("http://host/a.mp3", "a.mp3");
        delete("http://host/a.mp3");
        Intent deleted = awaitBroadcast(received, CACHE + "broadcast.DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // After deletion the item stays in the map, reset to READY and no longer cached.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem("http://host/a.mp3").status);
        assertFalse(service.isCached("http://host/a.mp3"));
    }

    @Test
    public void failedDeleteReportsAnErrorAndKeepsTheItem() throws IOException {
        List<Intent> received = record(CACHE + "broadcast.ERROR");
        // a folder that is not empty cannot be deleted
        File folder = new File(service.getDirectory(), "busy");
        folder.mkdirs();
        File inside = new File(folder, "inside.mp3");
        Files.write(inside.toPath(), new byte[] {1});
        // The key's recorded path is the non-empty folder itself, so deleting it fails.
        service.cacheMap.setPath("http://host/busy", folder.getPath());
        service.setCached("http://host/busy", true);
        delete("http://host/busy");
        Intent error = awaitBroadcast(received, CACHE + "broadcast.ERROR");
        // The message is the app's unable_to_delete_file string formatted with the path, while
        // FILE carries the key, not the path.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("http://host/busy", error.getStringExtra(EXTRA + "FILE"));
        // A failed delete leaves the key cached.
        assertTrue(service.isCached("http://host/busy"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientGetsTheServiceAndItsStatusChanges() {
        List<Intent> received = record(CACHE + "broadcast.STATUS_CHANGE");
        // onBind is called directly rather than through bindService; the returned binder hands
        // back this same service instance.
        IBinder binder = service.onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) binder).getService();
        assertSame(service, bound);
        // A status change made through the bound reference broadcasts STATUS_CHANGE with the enum
        // name and the key.
        bound.setStatus("http://host/b.mp3", CacheItem.CacheStatus.QUEUED);
        Intent change = awaitBroadcast(received, CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/b.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertTrue(bound.containsItem("http://host/b.mp3"));
        assertFalse(bound.isCached("http://host/b.mp3"));
        // a path is held for the key's download from now on
        assertEquals(bound.getDownloadPath("http://host/b.mp3"), new File(bound.getDirectory(), "b.mp3").getPath());
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedItemAndItsFile() throws IOException {
        List<Intent> received = record(CACHE + "broadcast.DELETED");
        File first = cached("http://host/1.mp3", "1.mp3");
        File second = cached("http://host/2.mp3", "2.mp3");
        // A separate two-item map shares the service's deleteListener, so dropping an entry from
        // it deletes the real file and broadcasts DELETED as the service's own map does.
        AudioCacheMap map = new AudioCacheMap(2, service.cacheMap.deleteListener);
        for (String key : new String[] {"http://host/1.mp3", "http://host/2.mp3"}) {
            map.setPath(key, service.getFilePath(key));
            map.setCached(key, true);
        }
        // Reading key 1 makes it the most recently used, which leaves key 2 as the least recently
        // used.
        map.getItem("http://host/1.mp3");
        // A third key overflows the two-item map and drops key 2.
        map.setStatus("http://host/3.mp3", CacheItem.CacheStatus.QUEUED);
        Intent deleted = awaitBroadcast(received, CACHE + "broadcast.DELETED");
        assertEquals("http://host/2.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(second.exists());
        assertTrue(first.exists());
        // Key 2's entry and file are gone, while key 1's entry and file stay.
        assertFalse(map.contains("http://host/2.mp3"));
        assertTrue(map.contains("http://host/1.mp3"));
    }

    /** Runs the service that the app started last, which must be of the given class. */
    private void runStarted(Class<? extends Service> worker) {
        // Robolectric records started services without running them, so the last one is fetched,
        // checked against the expected class and then run.
        Intent intent = nextStarted();
        assertEquals(worker.getName(), intent.getComponent().getClassName());
        run(worker, intent);
    }

    private void writeCacheFile(String filename, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The /music path is only a recorded string; no file is written there.
        map.setPath(key, "/music/" + key);
        map.setCached(key, true);
        // Written to app-private storage, the same place openFileInput in readCacheFile reads
        // from.
        map.write(app.openFileOutput(filename, 0));
    }

    private AudioCacheMap readCacheFile(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(app.openFileInput(filename));
        return map;
    }

    private Intent command(String action, String filename) {
        // Both SAVE_CACHE and LOAD_CACHE name their cache file through the FILENAME extra.
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void saveWritesTheCacheOnlyIfChangedWhenAsked() throws IOException {
        List<Intent> received = record(CACHE + "broadcast.SAVED");
        // A status change gives the map something to save before the first SAVE_CACHE.
        service.setStatus("k3", CacheItem.CacheStatus.DOWNLOADED);
        controller.withIntent(command("SAVE_CACHE", "c3.cache")).startCommand(0, 1);
        // SAVE_CACHE hands the write to an AudioCacheSaver, which has to be run before SAVED can
        // arrive.
        runStarted(AudioCacheSaver.class);
        assertEquals("c3.cache", awaitBroadcast(received, CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, readCacheFile("c3.cache").getItem("k3").status);

        // With ONLY_IF_CHANGED, and no change since the last save, no saver is started, so
        // nextStarted gives null.
        controller.withIntent(command("SAVE_CACHE", "c3.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true))
                .startCommand(0, 2);
        assertNull(nextStarted());
    }

    @Test
    public void switchingFilesLoadsThemAndAMissingFileIsAnError() throws IOException {
        List<Intent> received = record(CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
        writeCacheFile("c4.cache", "k4");
        // Switching the current file starts an AudioCacheLoader for it.
        service.setCurrentFile("c4.cache", false);
        runStarted(AudioCacheLoader.class);
        assertEquals("c4.cache", awaitBroadcast(received, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("k4"));
        assertEquals("/music/k4", service.getFilePath("k4"));

        // LOAD_CACHE for a file that was never written still starts a loader, and that loader ends
        // in ERROR.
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
        // Cleared so that the next LOADED is known to come from the merge.
        received.clear();

        // The loader is started directly with MERGE_AND_DELETE, not through a service action.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "c5-old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("c5-old.cache", awaitBroadcast(received, CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("k5"));
        assertTrue(service.isCached("k5-old"));
        // After the merge the service's map is still the one registered for c5.cache and holds
        // both keys, while c5-old.cache has no registered map.
        assertSame(service.cacheMap, AudioCacheService.getCache("c5.cache"));
        assertNull(AudioCacheService.getCache("c5-old.cache"));
        // Removal of the merged file is awaited rather than checked at once.
        await(() -> !app.getFileStreamPath("c5-old.cache").exists());
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws IOException {
        List<Intent> received = record(CACHE + "broadcast.DOWNLOADED");
        // Imitates a FileDownloader reporting a finished download that belongs to c6.cache rather
        // than the current cache file.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.valdelio.lgurayolaofln.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", "http://host/k6.mp3")
                        .putExtra(EXTRA + "TO_PATH", "/music/k6.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "c6.cache"));
        // Local broadcasts are delivered on the main looper, so it is idled before the updater
        // start can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        // The service hands recording for the other cache file to an AudioCacheUpdater.
        runStarted(AudioCacheUpdater.class);
        Intent downloaded = awaitBroadcast(received, CACHE + "broadcast.DOWNLOADED");
        assertEquals("http://host/k6.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // The download is recorded in c6.cache on disk with DOWNLOADED status, the cached flag and
        // its path.
        AudioCacheMap saved = readCacheFile("c6.cache");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem("http://host/k6.mp3").status);
        assertTrue(saved.hasFile("http://host/k6.mp3"));
        assertEquals("/music/k6.mp3", saved.getFilePath("http://host/k6.mp3"));
    }
}
