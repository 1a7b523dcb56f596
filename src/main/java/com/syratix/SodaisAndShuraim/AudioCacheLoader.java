/*
 * Loads one saved cache file in the background: each request runs on the IntentService worker
 * thread, one at a time, and the outcome is announced through a local broadcast whose action ends
 * in the result word.
 */
package com.syratix.SodaisAndShuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map, registers it under that name and
 * replies LOADED, FILE_NOT_FOUND or ERROR. The MERGE_AND_DELETE extra is echoed.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.syratix.SodaisAndShuraim.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(fileName);
        // Stays FILE_NOT_FOUND when the file is absent, so a missing file is not reported as an
        // error and no map is registered.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerMap(fileName,
                    AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity()));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.syratix.SodaisAndShuraim.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The loader does not act on this flag; it is handed back so the receiver knows what the
        // request asked for.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
