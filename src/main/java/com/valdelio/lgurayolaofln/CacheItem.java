package com.valdelio.lgurayolaofln;

/**
 * State of one cached URI in an AudioCacheMap: the path of its file, whether that file is
 * cached, its status and its download progress.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // path of the downloaded (or downloading) file, "" when there is none.
    public String                   path                            = "";
    public boolean                  cached                          = false;
    public CacheStatus              status                          = CacheStatus.READY;
    public int                      progress                        = 0;

    /**
     * A fresh item: READY, not cached, no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
