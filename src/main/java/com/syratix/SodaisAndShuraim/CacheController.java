/*
 * Lets a view ask, by source URI, for the saved playback position and the cache state, and be told
 * through CacheStatusListener when a state changes.
 */
package com.syratix.SodaisAndShuraim;

/**
 * What a cache reports about each URI: the stored playback position and the cache state.
 */
public interface CacheController {
    int getProgress(String fromUri);

    CacheItem.CacheState getState(String fromUri);

    interface CacheStatusListener {
        void onStateChanged(String from, CacheItem.CacheState state);
    }
}
