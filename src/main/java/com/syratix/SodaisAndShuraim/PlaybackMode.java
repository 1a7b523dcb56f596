/*
 * Lists the choices the playback-mode setting can hold; PodcastPreferences reads the stored text
 * back as one of these constants by name.
 */
package com.syratix.SodaisAndShuraim;

/**
 * How Play gets an episode that is not downloaded yet: stream it, or download it first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
