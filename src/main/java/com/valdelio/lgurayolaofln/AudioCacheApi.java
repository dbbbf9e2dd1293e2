package com.valdelio.lgurayolaofln;

/**
 * The audio cache, as AudioCacheService offers it to its clients.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
