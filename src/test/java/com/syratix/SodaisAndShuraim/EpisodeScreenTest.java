/*
 * Exercises the episode screen, Podcast21266_Episode, the way a user would. open starts the
 * launcher, waits for the three feed episodes, taps one and builds the screen from the intent that
 * the tap started. The helpers read view text and press buttons, options and long-press entries,
 * then call host.run so that the AudioService and AudioCacheService work the screen triggers takes
 * effect. player and cache fetch the live service instances from the host. The tests check stored
 * state, streaming and local playback, pause, seek, download, cancel, delete, preferences,
 * completion, rotation and navigation.
 */
package com.syratix.SodaisAndShuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.syratix.SodaisAndShuraim.AudioService.PlaybackState;
import com.syratix.SodaisAndShuraim.CacheItem.CacheState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * URLs of the first two feed episodes; the cache stores progress and state under these keys.
     */
    static final String EP1 = AndroidHost.FEED + "episode1.wav";
    static final String EP2 = AndroidHost.FEED + "episode2.wav";

    @Rule
    public final AndroidHost host = new AndroidHost();
    private Podcast21266 launcher;
    private ActivityController<Podcast21266_Episode> controller;
    private Podcast21266_Episode screen;

    /**
     * Starts the app and taps the episode in the launcher's list.
     */
    private void open(int index) throws Exception {
        // The list fills from the feed only after host work runs, so the test waits for all three
        // rows.
        launcher = Robolectric.buildActivity(Podcast21266.class).setup().get();
        ListView list = launcher.findViewById(R.id.episode_list);
        host.runUntil(() -> list.getCount() == 3);
        shadowOf(list).performItemClick(index);
        // The screen is built from the exact intent the launcher started, so its TRACK_INDEX comes
        // from the tap.
        controller = Robolectric.buildActivity(Podcast21266_Episode.class,
            shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Can be null before the screen first starts playback, which is why play checks for it.
     */
    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private Menu options() {
        // Runs pending work first so that item visibility reflects the latest state.
        host.run();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(options().findItem(id));
        host.run();
    }

    /**
     * The long-press menu of the play button, or null without the entry.
     */
    private MenuItem contextEntry(int id) {
        // Filled through onCreateContextMenu with the play button as the view, as a long press
        // would be.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        return menu.findItem(id);
    }

    private void longPressEntry(int id) {
        screen.onContextItemSelected(contextEntry(id));
        host.run();
    }

    private void play() throws Exception {
        click(R.id.play);
        // Waits for the service to exist as well as play, since the first click can be what
        // creates it.
        host.runUntil(() -> player() != null && player().isPlaying());
    }

    @Test
    public void showsTheTappedEpisodeWithItsStoredState() throws Exception {
        // Index 2 is the third episode. 0:03 is its length.
        open(2);
        assertEquals("Episode 3", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
        assertTrue(text(R.id.date_text).endsWith("ago"));
        assertEquals("No description", text(R.id.description_text));
        assertEquals("0:03", text(R.id.time_total));

        String url = AndroidHost.FEED + "episode3.wav";
        // Progress 1500 stored before reopening must move the seek bar to 1500 and show as 0:01,
        // with the half second dropped.
        cache().setProgressWithState(url, 1500, CacheState.QUEUED);
        controller.pause().stop();
        open(2);
        assertEquals(1500, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("Queued", text(R.id.status_text));
    }

    @Test
    public void downloadFromAnEarlierRunShowsInTheMenus() throws Exception {
        // Simulates an earlier run: an empty file at EP1's temp path, recorded as saved. The
        // loaded cache must treat it as present, so the menus offer delete rather than download.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        File file = new File(saved.getTempPath(EP1));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        saved.setPath(EP1, file.getPath());
        saved.setSaved(EP1, true);
        saved.writeTo(host.app.getFileStreamPath("audio_cache.dat"));
        open(0);
        host.runUntil(() -> cache().hasFile(EP1));
        assertFalse(options().findItem(R.id.download).isVisible());
        assertTrue(options().findItem(R.id.delete).isVisible());
    }

    @Test
    public void playStreamsAnEpisodeThatIsNotDownloaded() throws Exception {
        open(0);
        // Clicked without waiting, so the status reads Streaming before playback begins.
        screen.findViewById(R.id.play).performClick();
        assertEquals("Streaming", text(R.id.status_text));
        host.runUntil(() -> player().isPlaying());
        // The player's data source is the episode URL, not a local file.
        assertEquals(DataSource.toDataSource(EP1), host.player().getDataSource());
        assertTrue(player().isStreaming());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void streamFromTheLongPressMenu() throws Exception {
        open(1);
        // Entry 14 starts streaming the second episode. Once it plays, the menu offers entry 16
        // and no longer entry 14.
        longPressEntry(14);
        host.runUntil(() -> player().isPlaying());
        assertEquals(DataSource.toDataSource(EP2), host.player().getDataSource());
        assertEquals(1, player().playingTrackIndex);
        assertNotNull(contextEntry(16));
        assertNull(contextEntry(14));
    }

    @Test
    public void pauseStoresThePositionAndBlinksTheTime() throws Exception {
        open(1);
        play();
        // Advancing the main looper 700 ms gives playback a position above zero to store on pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        click(R.id.pause);
        assertTrue(player().isPaused());
        int position = player().getPosition();
        assertTrue(position > 0);
        assertEquals(position, cache().getProgress(EP2));
        assertEquals("Paused", text(R.id.status_text));

        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Another 500 ms on the main looper flips the paused time's visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        play();
        assertEquals("Streaming", text(R.id.status_text));
    }

    @Test
    public void stopAndRewindGoBackToTheStart() throws Exception {
        open(1);
        play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        option(R.id.rewind);
        assertEquals(0, player().getPosition());
        assertEquals(0, cache().getProgress(EP2));
        assertEquals("0:00", text(R.id.time_current));

        click(R.id.pause);
        // The player is paused first, so stop is tested from the paused state.
        option(R.id.stop);
        assertEquals(PlaybackState.Stopped, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrackOrStoresThePosition() throws Exception {
        open(1);
        play();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, the path a drag takes. For the playing track,
        // this seeks the player and stores 1200.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        host.run();
        assertEquals(1200, player().getPosition());
        assertEquals(1200, cache().getProgress(EP2));
        assertEquals("0:01", text(R.id.time_current));

        // Another track shown: only its stored position moves
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 0));
        host.run();
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        assertEquals(300, cache().getProgress(EP1));
        assertTrue(player().getPosition() >= 1200);
    }

    @Test
    public void downloadFromTheOptionsMenu() throws Exception {
        open(0);
        assertTrue(options().findItem(R.id.download).isVisible());
        assertFalse(options().findItem(R.id.delete).isVisible());
        // The download saves all 8044 bytes of episode1.wav, hides the progress bar, swaps
        // download for delete and makes long-press entries 19 and 15 available.
        option(R.id.download);
        host.runUntil(() -> cache().getState(EP1) == CacheState.DOWNLOADED);
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(8044, new File(cache().getFilePath(EP1)).length());
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
        assertFalse(options().findItem(R.id.download).isVisible());
        assertTrue(options().findItem(R.id.delete).isVisible());
        assertNotNull(contextEntry(19));
        assertNotNull(contextEntry(15));
    }

    @Test
    public void downloadAndPlayStartsPlaybackOfTheFile() throws Exception {
        open(0);
        // Entry 11 downloads the episode and then plays the local file rather than the URL.
        longPressEntry(11);
        host.runUntil(() -> player() != null && player().isPlaying());
        assertTrue(cache().hasFile(EP1));
        assertEquals(DataSource.toDataSource(cache().getFilePath(EP1)), host.player().getDataSource());
        assertTrue(player().isLocalPlayback());
        assertEquals("Downloaded", text(R.id.status_text));
        // Stopping local playback leaves the cache state DOWNLOADED rather than STOPPED.
        option(R.id.stop);
        assertEquals(CacheState.DOWNLOADED, cache().getState(EP1));
        assertEquals("Downloaded", text(R.id.status_text));
    }

    @Test
    public void cancelADownload() throws Exception {
        open(0);
        String slow = AndroidHost.FEED + "slow.wav";
        // The playlist item's URL is swapped for slow.wav, so the download stays under way until
        // host.slowGate is released.
        Podcast21266_PlaylistManager.getPlaylist().getItem(0).url = slow;
        option(R.id.download);
        View bar = screen.findViewById(R.id.download_progress);
        host.runUntil(() -> bar.getVisibility() == View.VISIBLE);
        assertTrue(options().findItem(R.id.cancel_download).isVisible());
        // Cancel is chosen while the download is held, and the gate is then released so the
        // transfer ends as CANCELLED.
        option(R.id.cancel_download);
        host.slowGate.countDown();
        host.runUntil(() -> cache().getState(slow) == CacheState.CANCELLED);
        assertEquals("Download cancelled", text(R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void deleteTheDownloadedFile() throws Exception {
        open(0);
        option(R.id.download);
        host.runUntil(() -> cache().hasFile(EP1));
        File file = new File(cache().getFilePath(EP1));
        option(R.id.delete);
        host.runUntil(() -> !file.exists() && "Deleted".equals(text(R.id.status_text)));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // 4500 ms later the status text has been cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", text(R.id.status_text));
        assertFalse(options().findItem(R.id.delete).isVisible());
    }

    @Test
    public void goToTheCurrentTrack() throws Exception {
        open(1);
        // With nothing playing, the option only shows a toast.
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        play();
        // Episode 3 is shown while episode 2 plays; the option brings the screen back to the
        // playing episode.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 2));
        host.run();
        assertEquals("Episode 3", text(R.id.title_text));
        assertTrue(options().findItem(R.id.goto_current_track).isVisible());
        option(R.id.goto_current_track);
        assertEquals("Episode 2", text(R.id.title_text));
    }

    @Test
    public void downloadModeInPreferencesMakesPlayDownload() throws Exception {
        open(0);
        option(R.id.preferences);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        // The mode is set on a real PodcastPreferences instance. The screen then goes through
        // pause, stop, restart, start and resume before play is expected to download instead of
        // playing.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        ((ListPreference) preferences.findPreference(PodcastPreferences.KEY_PLAYBACK_MODE)).setValue("DOWNLOAD");
        controller.pause().stop().restart().start().resume();
        host.run();

        click(R.id.play);
        host.runUntil(() -> cache().getState(EP1) == CacheState.DOWNLOADED);
        assertFalse(player().isPlaying());
    }

    @Test
    public void playInDownloadModeWithoutStorageSaysSo() throws Exception {
        // DOWNLOAD mode is stored before the screen opens. With external storage removed, play
        // shows only a toast and leaves the state NONE.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
            .putString(PodcastPreferences.KEY_PLAYBACK_MODE, "DOWNLOAD").commit();
        open(0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.play);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheState.NONE, cache().getState(EP1));
    }

    @Test
    public void completionMovesOnAndErrorsShow() throws Exception {
        open(0);
        play();
        // Completing the first episode moves playback to index 1 and marks EP1 STOPPED in the
        // cache.
        host.player().invokeCompletionListener();
        host.runUntil(() -> player().isPlaying());
        assertEquals("Episode 2", text(R.id.title_text));
        assertEquals(1, player().playingTrackIndex);
        assertEquals(CacheState.STOPPED, cache().getState(EP1));

        // A player error stops playback and shows Error.
        host.player().invokeErrorListener(1, -1004);
        host.run();
        assertEquals(PlaybackState.Stopped, player().getState());
        assertEquals("Error", text(R.id.status_text));
    }

    @Test
    public void rotationKeepsTheTrackAndLeavingSavesTheCache() throws Exception {
        open(2);
        // recreate rebuilds the activity as a rotation does, so screen is fetched again; the shown
        // episode must survive.
        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals("Episode 3", text(R.id.title_text));

        cache().setState(AndroidHost.FEED + "episode3.wav", CacheState.QUEUED);
        // After a state change, pausing and stopping the screen must write audio_cache.dat.
        controller.pause().stop();
        host.runUntil(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void upOpensTheListAndBackFinishes() throws Exception {
        open(0);
        // Up starts the launcher and finishes this screen; back on another episode finishes it
        // too.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Podcast21266.class.getName(),
            shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        open(1);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void progressShowsForTheShownEpisodeOnlyAndIndexesOffTheListChangeNothing() throws Exception {
        open(0);
        // A progress broadcast for EP2 is ignored while episode 1 is shown. The same bytes for EP1
        // show as Downloading 1… of 4… and reveal the bar.
        Intent progress = new Intent(FileDownloader.BROADCAST_PREFIX + "PROGRESS");
        progress.putExtra(AudioCacheService.EXTRA_FROM_URI, EP2);
        progress.putExtra("com.syratix.SodaisAndShuraim.extra.PROGRESS_BYTES", 1024L);
        progress.putExtra("com.syratix.SodaisAndShuraim.extra.TOTAL_BYTES", 4096L);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(progress);
        host.run();
        assertEquals("", text(R.id.status_text));
        progress.putExtra(AudioCacheService.EXTRA_FROM_URI, EP1);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(progress);
        host.run();
        assertTrue(text(R.id.status_text), text(R.id.status_text).matches("Downloading 1.* of 4.*"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());

        // TRACK_INDEX 7 is past the three episodes, so episode 1 stays shown.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 7));
        host.run();
        assertEquals("Episode 1", text(R.id.title_text));
    }
}
