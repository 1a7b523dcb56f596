/*
 * Holds the data for one cached episode as plain public fields. CacheState also gives each state a
 * localized label by looking up its string resource.
 */
package com.syratix.SodaisAndShuraim;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: where the downloaded file is, whether it is complete, its
 * state and the stored playback position in milliseconds.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Needs a Context because labels are string resources, so the text follows the device
         * language.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * Empty rather than null until a file is assigned, so callers can call string methods on it
     * without a null check.
     */
    public String path = "";
    public boolean saved;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field. Every field is a primitive, a String or an enum value, so the copy
     * shares nothing mutable with this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.saved = saved;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
