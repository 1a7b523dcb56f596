/*
 * Saves an in-memory cache map to disk on request: the map must already be registered with
 * AudioCacheService under the file name, the write runs on the worker thread, and the outcome goes
 * out as a local broadcast whose action is BROADCAST_PREFIX plus SAVED or ERROR.
 */
package com.syratix.SodaisAndShuraim;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files folder and
 * replies SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_PREFIX = "com.syratix.SodaisAndShuraim.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, which must then
     * show a notification; it goes on the service's "audio_cache" channel.
     */
    static void startForeground(Service service) {
        // The saver and the updater both post under this notification id and channel.
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so that the foreground notification is up before any intent is
        // handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only a registered map is saved; the saver never reads the file, so an unregistered name
        // gives ERROR.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
