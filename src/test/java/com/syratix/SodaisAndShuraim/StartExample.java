/*
 * Prints the launcher's title and either its feed status or its numbered episode list. It then
 * opens the first episode and prints each text field of the episode screen under its resource
 * name.
 */
package com.syratix.SodaisAndShuraim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the launcher against the feed that stubs/feed/serve.sh serves, then the
 * episode screen that a tap on the first episode opens. Robolectric and AndroidHost are the
 * Android system here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Rule
    public final AndroidHost host = new AndroidHost(false);

    @Test
    public void start() throws Exception {
        Podcast21266 launcher = Robolectric.buildActivity(Podcast21266.class).setup().get();
        ListView list = launcher.findViewById(R.id.episode_list);
        TextView status = launcher.findViewById(R.id.feed_status);
        // Waits until rows arrive or the status view appears, so the wait ends whichever way the
        // feed turns out.
        host.runUntil(() -> list.getCount() > 0 || status.getVisibility() == View.VISIBLE);
        System.out.println("== " + launcher.getSupportActionBar().getTitle() + " ==");
        if (status.getVisibility() == View.VISIBLE) System.out.println(status.getText());
        for (int i = 0; i < list.getCount(); i++) System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
        // With no episodes there is nothing to tap, so the run stops after the listing.
        if (list.getCount() == 0) return;

        shadowOf(list).performItemClick(0);
        Intent tap = shadowOf(launcher).getNextStartedActivity();
        Podcast21266_Episode episode = Robolectric.buildActivity(Podcast21266_Episode.class, tap).setup().get();
        host.run();
        System.out.println("== " + episode.getSupportActionBar().getTitle() + ": tapped episode 1 ==");
        // Each id is printed under its entry name, such as title_text, via getResourceEntryName.
        for (int id : new int[] {R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text,
                R.id.status_text, R.id.time_current, R.id.time_total}) {
            System.out.println(episode.getResources().getResourceEntryName(id) + ": " + text(episode, id));
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
