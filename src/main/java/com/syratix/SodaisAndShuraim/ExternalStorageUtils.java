/*
 * Checks the storage state that Environment reports; storage that is absent, shared or mounted
 * read-only counts as unavailable.
 */
package com.syratix.SodaisAndShuraim;

import android.os.Environment;

public final class ExternalStorageUtils {
    private ExternalStorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
