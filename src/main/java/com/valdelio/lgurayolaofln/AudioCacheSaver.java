package com.valdelio.lgurayolaofln;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map registered for FILENAME to the app's private file of that
 * name. Answers SAVED or ERROR, with FILENAME. It is started in the foreground, so it runs with a
 * notification on AudioCacheService's channel.
 */
public class AudioCacheSaver extends IntentService {

    // Apart from the downloads' notification, so that ending a save leaves that one alone.
    private static final int        NOTIFY_ID                       = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Run the service in the foreground with the cache file notification, as a service started
     * with startForegroundService must.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFY_ID, new NotificationCompat.Builder(service, AudioCacheService.NOTIFY_CHANNEL_ID)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.write(openFileOutput(filename, MODE_PRIVATE));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent response = new Intent("com.valdelio.lgurayolaofln.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.valdelio.lgurayolaofln.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
