/*
 * Checks AudioCacheMap on its own, with no service around it. The tests cover when an item counts
 * as having a file, how a free temporary file name is chosen, how merging treats keys present in
 * both maps, and the write/read round trip. They also check that read rejects malformed lines with
 * an IOException.
 */
package com.valdelio.lgurayolaofln;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules of AudioCacheMap that the cache service rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private AudioCacheMap map;

    @Before
    public void setUp() {
        // getDirectory and the temporary paths lie on external storage, so storage is marked
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        map = new AudioCacheMap(10, null);
    }

    @Test
    public void hasFileNeedsCachedAndAPath() {
        // hasFile needs both the cached flag and a path; either one alone is not enough.
        map.setCached("cached-no-path", true);
        map.setPath("path-not-cached", "/x.mp3");
        map.setPath("both", "/y.mp3");
        map.setCached("both", true);
        assertFalse(map.hasFile("cached-no-path"));
        assertFalse(map.hasFile("path-not-cached"));
        assertFalse(map.hasFile("unknown"));
        assertTrue(map.hasFile("both"));
        // An unknown key gives an empty path, not null.
        assertEquals("", map.getFilePath("unknown"));
    }

    @Test
    public void tempPathSkipsNamesTakenByFilesOrItems() throws IOException {
        File folder = new File(map.getDirectory());
        folder.mkdirs();
        // tune.mp3 is taken on disk and tune-1.mp3 by another item's path, so the next free name
        // is tune-2.mp3. The query string ?x=1 plays no part in the name.
        assertTrue(new File(folder, "tune.mp3").createNewFile());
        map.setPath("other", new File(folder, "tune-1.mp3").getPath());
        assertEquals(new File(folder, "tune-2.mp3").getPath(), map.getTempPath("http://host/a/tune.mp3?x=1"));
        // A URI with no file-name segment falls back to the name audio.
        assertEquals(new File(folder, "audio").getPath(), map.getTempPath("http://host/"));
    }

    @Test
    public void mergeKeepsExistingItemsAndCopiesTheRest() {
        map.setStatus("shared", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("shared", CacheItem.CacheStatus.ERROR);
        other.setPath("only-other", "/o.mp3");
        // The shared key keeps this map's DOWNLOADED status, while only-other is taken in from the
        // other map.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getItem("shared").status);
        assertEquals("/o.mp3", map.getFilePath("only-other"));
        // Changing the source map afterwards does not reach the merged entry, so items are copied,
        // not shared.
        other.setPath("only-other", "/changed.mp3");
        assertEquals("/o.mp3", map.getFilePath("only-other"));
    }

    @Test
    public void writtenMapReadsBackAndBadFilesAreRejected() throws IOException {
        map.setPath("http://host/a.mp3", "/a.mp3");
        map.setCached("http://host/a.mp3", true);
        // setProgress stores both a progress of 40 and a DOWNLOADING status; both must survive the
        // round trip.
        map.setProgress("http://host/b.mp3", 40, CacheItem.CacheStatus.DOWNLOADING);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(read.hasFile("http://host/a.mp3"));
        assertEquals("/a.mp3", read.getFilePath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, read.getItem("http://host/b.mp3").status);
        assertEquals(40, read.getItem("http://host/b.mp3").progress);
        // A line with only three tab-separated fields and a line whose status is not a CacheStatus
        // name must both make read throw IOException.
        for (String bad : new String[] {"key\t/p\ttrue\n", "key\t/p\ttrue\tNOPE\t0\n"}) {
            try {
                read.read(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)));
                fail(bad);
            } catch (IOException expected) {
                // rejected
            }
        }
    }
}
