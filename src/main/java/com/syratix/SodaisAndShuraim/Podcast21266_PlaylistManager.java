/*
 * Shares one playlist between the list screen, which sets it after the feed loads, and the screens
 * that read it. It is null until the first load and after a reset.
 */
package com.syratix.SodaisAndShuraim;

/**
 * Holds the podcast's current playlist for the screens that show it.
 */
public final class Podcast21266_PlaylistManager {
    /**
     * Static, so the playlist lasts as long as the process, and every reader sees the most recent
     * setPlaylist.
     */
    private static Playlist playlist;

    private Podcast21266_PlaylistManager() {
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }
}
