/*
 * Shows the settings screen from the preference XML and lets other code read the chosen
 * PlaybackMode through getPlaybackMode.
 */
package com.syratix.SodaisAndShuraim;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast's settings: how Play gets an episode that is not downloaded yet.
 */
public class PodcastPreferences extends PreferenceActivity {
    public static final String KEY_PLAYBACK_MODE = "playback_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * STREAM unless the setting names another mode.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        // Reads the default shared preferences, the same file that addPreferencesFromResource
        // writes to.
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        try {
            // The stored text must match a constant name exactly. For example, "stream" in lower
            // case throws and falls back to STREAM.
            return PlaybackMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return PlaybackMode.STREAM;
        }
    }
}
