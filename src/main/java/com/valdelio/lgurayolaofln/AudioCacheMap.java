package com.valdelio.lgurayolaofln;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by URI key, at most capacity of them. The most recently used are kept: past the
 * capacity the eldest item is dropped and its file deleted, which is reported through
 * deleteListener. The service's thread and the cache file workers share maps, so access is
 * synchronized. A map is stored as text, one item a line: key, path, cached, status and progress,
 * separated by tabs.
 */
public class AudioCacheMap {

    /**
     * Told the result of deleting the file of an item the map dropped.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    // One shared map of the service's capacity.
    public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(AudioCacheService.cacheSize(), null);

    // Folder on external storage that the audio files go to.
    private static final String     DIRECTORY                       = "AudioCache";

    public AudioCacheApi.StatusListener statusListener              = null;
    public DeleteListener           deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        // access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.cached && item.path.length() > 0) {
                    boolean success = new File(item.path).delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    // The item for key, created when the key is new. Callers hold the lock.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return true if the item is cached and has a path.
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached && item.path.length() > 0;
    }

    /**
     * @return the recorded path, or "" if none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Record the status and tell the status listener, if one is set.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * @return absolute path of the folder on external storage that the audio files go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * A path in the directory for a new download of uri, named after the URI's last segment
     * ("name-1.ext", "name-2.ext" and so on when that is taken by a file or by another item).
     */
    public synchronized String getTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() <= 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; isTaken(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), stem + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isTaken(String path) {
        if (new File(path).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return where the key's download is: its recorded path, or the path a new download gets.
     */
    public synchronized String getDownloadPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path : getTempPath(key);
    }

    /**
     * Take in copies of the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    CacheItem item = item(entry.getKey());
                    item.path = from.path;
                    item.cached = from.cached;
                    item.status = from.status;
                    item.progress = from.progress;
                }
            }
        }
    }

    /**
     * Write the items, eldest first, to the stream and close it.
     */
    public void write(OutputStream stream) throws IOException {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"))) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    writer.write(entry.getKey() + '\t' + item.path + '\t' + item.cached + '\t'
                            + item.status.name() + '\t' + item.progress + '\n');
                }
            }
        }
    }

    /**
     * Read items written by write from the stream into this map, and close it.
     */
    public void read(InputStream stream) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                try {
                    item.status = CacheItem.CacheStatus.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache line: " + line, e);
                }
                synchronized (this) {
                    items.put(fields[0], item);
                }
            }
        }
    }
}
