/*
 * Checks the launcher, Podcast21266, against the host feed. Its list fills with three episodes,
 * and tapping one starts the episode screen with that row's index. The started intent then builds
 * Podcast21266_Episode, which must show the tapped title and its place in the list.
 */
package com.syratix.SodaisAndShuraim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public final AndroidHost host = new AndroidHost();

    @Test
    public void listsTheFeedAndOpensTheTappedEpisode() throws Exception {
        ActivityController<Podcast21266> launcher = Robolectric.buildActivity(Podcast21266.class).setup();
        ListView list = launcher.get().findViewById(R.id.episode_list);
        // The list fills only after the feed is read, so the test waits for all three rows.
        host.runUntil(() -> list.getCount() == 3);
        assertEquals("Episode 2", list.getItemAtPosition(1));

        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // The default of -1 makes a missing extra fail instead of reading as index 0.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        Podcast21266_Episode episode = Robolectric.buildActivity(Podcast21266_Episode.class, intent).setup().get();
        host.run();
        assertEquals("Episode 2", ((android.widget.TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((android.widget.TextView) episode.findViewById(R.id.track_text)).getText().toString());
    }
}
