package com.valdelio.lgurayolaofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads a cache file, the app's private file FILENAME, into the map registered
 * for it, or into a new map that it registers. Answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            }
            map.read(openFileInput(filename));
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent response = new Intent("com.valdelio.lgurayolaofln.AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.valdelio.lgurayolaofln.extra.FILENAME", filename);
        response.putExtra("com.valdelio.lgurayolaofln.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.valdelio.lgurayolaofln.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
