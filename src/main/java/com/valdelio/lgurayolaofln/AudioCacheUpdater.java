package com.valdelio.lgurayolaofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file that is not the current one:
 * KEY is marked cached at PATH, DOWNLOADED, in the map registered for AUDIO_CACHE_FILENAME or else
 * in the one read from that file, and the file is written. Answers SAVED or ERROR with the
 * intent's extras. Started in the foreground, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.valdelio.lgurayolaofln.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                try {
                    map.read(openFileInput(filename));
                } catch (FileNotFoundException e) {
                    // no file yet: it is written with this item alone.
                }
            }
            map.setPath(key, intent.getStringExtra("com.valdelio.lgurayolaofln.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(openFileOutput(filename, MODE_PRIVATE));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent response = new Intent("com.valdelio.lgurayolaofln.AudioCacheUpdater.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
