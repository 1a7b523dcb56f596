/*
 * Records one finished download in a named cache file from a background thread. It prefers the
 * live map from AudioCacheService, so in-memory state and disk agree. It reads the file when no
 * map is registered and starts an empty map when neither exists.
 */
package com.syratix.SodaisAndShuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the active one: the entry KEY becomes
 * saved and DOWNLOADED at PATH, in the map registered for AUDIO_CACHE_FILENAME or else in the
 * file on disk, and the file is written back. Replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED =
        "com.syratix.SodaisAndShuraim.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.KEY");
        String path = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            // When the file exists but is unreadable or of another version, readFrom throws and
            // the reply is ERROR with nothing written.
            if (map == null) {
                map = file.exists()
                    ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity())
                    : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // Saved flag, path and state are set together so that hasFile and getFilePath agree
            // afterwards; setState also notifies the map's listener if one is set.
            map.setSaved(key, true);
            map.setPath(key, path);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            // Reported as ERROR
        }
        Intent reply = new Intent("com.syratix.SodaisAndShuraim.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, KEY and PATH included, is copied to the reply so the
        // receiver can match it to its request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
