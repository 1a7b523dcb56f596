/*
 * Drives AudioCacheService through intents and direct calls under Robolectric, with the
 * AndroidHost rule serving feed files and collecting the local broadcasts that each test reads
 * back with host.last. Before each test the service is started and bound, so cache holds the live
 * instance. send wraps start intents, and downloaded waits until a download is on disk. Most steps
 * pair a call with host.run or host.runUntil so that queued work has finished before anything is
 * asserted. The tests cover download, cancel, content-type rejection, saving and loading the map
 * file, merging an old file, eviction past capacity, deletion and state broadcasts.
 */
package com.syratix.SodaisAndShuraim;

import static com.syratix.SodaisAndShuraim.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.syratix.SodaisAndShuraim.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Episode files under the host feed. The tests hold SLOW's download mid-transfer and release
     * it with host.slowGate.countDown().
     */
    static final String EP1 = AndroidHost.FEED + "episode1.wav";
    static final String EP2 = AndroidHost.FEED + "episode2.wav";
    static final String SLOW = AndroidHost.FEED + "slow.wav";
    /**
     * FileDownloader sends progress under its own prefix, not AudioCacheService's, so the action
     * is built from that prefix.
     */
    static final String PROGRESS = FileDownloader.BROADCAST_PREFIX + "PROGRESS";

    @Rule
    public final AndroidHost host = new AndroidHost();
    private AudioCacheService cache;

    /**
     * Starts and binds the service as the episode screen does.
     */
    @Before
    public void startAndBind() {
        // Every broadcast the tests inspect is registered before the service starts, so none sent
        // during startup is missed.
        host.listen(BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_SAVED,
            BROADCAST_LOADED, BROADCAST_STATUS_CHANGE, BROADCAST_ALREADY_IN_CACHE, PROGRESS,
            FileDownloader.BROADCAST_PREFIX + "ERROR");
        Intent intent = new Intent(ACTION_START, null, host.app, AudioCacheService.class);
        host.app.startService(intent);
        // Binding as well as starting gives the test a direct reference, which the binder keeps in
        // serviceReference.
        host.app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                cache = (AudioCacheService) ((ServiceBinder<?>) service).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs pending work so that onServiceConnected has fired and cache is set before a test
        // body uses it.
        host.run();
    }

    /**
     * A null extra sends the action alone, as the plain ACTION_LOAD_CACHE request does.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(action, null, host.app, AudioCacheService.class);
        if (extra != null) intent.putExtra(extra, value);
        host.app.startService(intent);
    }

    private void downloaded(String uri) throws InterruptedException {
        send(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
        // Waits on the file itself rather than a broadcast, so callers can read getFilePath
        // straight after.
        host.runUntil(() -> cache.hasFile(uri));
    }

    @Test
    public void downloadIntentStoresTheFile() throws Exception {
        downloaded(EP1);
        File file = new File(cache.getFilePath(EP1));
        // 8044 is the length of the served episode1.wav. The same figure must arrive as the
        // progress total, and the file must sit in the cache directory under getFileName.
        assertEquals(8044, file.length());
        assertEquals(new File(cache.getCacheDirectory(), cache.getFileName(EP1)), file);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(EP1).state);
        assertEquals(EP1, host.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertEquals(8044, host.last(PROGRESS).getLongExtra("com.syratix.SodaisAndShuraim.extra.TOTAL_BYTES", 0));
        // The foreground mode used for the download must be left once the download ends.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, the file is found: READY and ALREADY_IN_CACHE, no second download
        send(ACTION_DOWNLOAD, EXTRA_FROM_URI, EP1);
        host.run();
        assertEquals(CacheState.READY, cache.getState(EP1));
        assertEquals(EP1, host.last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_FROM_URI));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Waiting for the first progress broadcast ensures the transfer is under way before it is
        // cancelled.
        cache.queueDownload(SLOW, false);
        host.runUntil(() -> host.last(PROGRESS) != null);
        assertEquals(CacheState.DOWNLOADING, cache.getState(SLOW));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The notification's maximum is the full 65536 bytes of slow.wav, so the total is known
        // while the transfer is still held.
        assertEquals(65536, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Cancel is issued while the transfer is held, and the gate is released afterwards so the
        // downloader can end. Neither the final file nor its .part file may remain.
        cache.cancelDownload(SLOW);
        host.run();
        host.slowGate.countDown();
        host.runUntil(() -> cache.getState(SLOW) == CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(SLOW)).exists());
        assertFalse(new File(cache.getFilePath(SLOW) + ".part").exists());
    }

    @Test
    public void htmlInsteadOfAudioIsAnError() throws Exception {
        // extraFiles adds a page to the feed; its HTML content type must make the download fail.
        host.extraFiles.put("page.html", "<html></html>".getBytes());
        String page = AndroidHost.FEED + "page.html";
        send(ACTION_DOWNLOAD, EXTRA_FROM_URI, page);
        host.runUntil(() -> cache.getState(page) == CacheState.ERROR);
        // The downloader's own ERROR carries the message naming text/html, and the service also
        // sends BROADCAST_ERROR.
        String message = host.last(FileDownloader.BROADCAST_PREFIX + "ERROR").getStringExtra(EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("text/html"));
        assertNotNull(host.last(BROADCAST_ERROR));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void savedCacheFileLoadsIntoANewService() throws Exception {
        // Activating a file name with nothing stored under it yet still yields a BROADCAST_ERROR.
        cache.setActiveFile("saved.dat");
        host.runUntil(() -> host.last(BROADCAST_ERROR) != null);
        assertEquals("", host.last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));

        cache.setProgress(EP1, 1234);
        cache.setState(EP1, CacheState.PAUSED);
        Intent save = new Intent(ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class);
        // EXTRA_ONLY_IF_CHANGED makes the save conditional. The progress and PAUSED state set just
        // before are the change that lets this first save go through.
        save.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        host.app.startService(save);
        host.runUntil(() -> host.last(BROADCAST_SAVED) != null);
        assertEquals("saved.dat", host.last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        // Unchanged since: no save. A SAVED reply for a file not being saved is dropped.
        host.delivered.clear();
        host.received.clear();
        host.app.startService(save);
        Intent stale = new Intent(AudioCacheSaver.BROADCAST_PREFIX + "SAVED");
        stale.putExtra(EXTRA_FILENAME, "saved.dat");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(stale);
        host.run();
        // host.delivered was cleared above, so this confirms that the second, unchanged save
        // request never reached AudioCacheSaver.
        assertFalse(host.wasDelivered(AudioCacheSaver.class));
        assertNull(host.last(BROADCAST_SAVED));

        // A new process: the service starts with nothing in memory and loads the file
        host.services.remove(AudioCacheService.class).destroy();
        // The static registration for saved.dat is set to null, so nothing survives the destroyed
        // instance in memory.
        AudioCacheService.registerMap("saved.dat", null);
        // Called by hand because @Before has already run once. It rebinds and replaces cache with
        // the new instance.
        startAndBind();
        cache.setActiveFile("saved.dat");
        host.runUntil(() -> host.last(BROADCAST_LOADED) != null);
        assertEquals(1234, cache.getProgress(EP1));
        assertEquals(CacheState.PAUSED, cache.getState(EP1));

        host.received.clear();
        // A load with no file name reloads the active file, reported as saved.dat.
        send(ACTION_LOAD_CACHE, null, null);
        host.runUntil(() -> host.last(BROADCAST_LOADED) != null);
        assertEquals("saved.dat", host.last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));

        // A loaded file that is not the active one can be loaded again
        String loaded = "com.syratix.SodaisAndShuraim.AudioCacheLoader.broadcast.LOADED";
        host.listen(loaded);
        // A freshly built AudioCacheMap is written as other.dat so there is a valid file to load
        // that is not the active one.
        new AudioCacheMap(10, null).writeTo(host.app.getFileStreamPath("other.dat"));
        send(ACTION_LOAD_CACHE, EXTRA_FILENAME, "other.dat");
        host.runUntil(() -> host.last(loaded) != null);
        host.delivered.clear();
        send(ACTION_LOAD_CACHE, EXTRA_FILENAME, "other.dat");
        host.run();
        // The repeated request for other.dat must still reach AudioCacheLoader, unlike a repeated
        // preload.
        assertTrue(host.wasDelivered(AudioCacheLoader.class));
    }

    @Test
    public void preloadMergesAnOldFileAndDeletesIt() throws Exception {
        // old.dat holds only EP2 at 777, and the active map has EP1 at 5. After the merge, both
        // values must be present.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress(EP2, 777);
        File oldFile = host.app.getFileStreamPath("old.dat");
        old.writeTo(oldFile);
        cache.setActiveFile("audio_cache.dat");
        cache.setProgress(EP1, 5);
        host.run();

        cache.preloadFile("old.dat");
        // The deletion of old.dat is the sign that the merge has finished.
        host.runUntil(() -> !oldFile.exists());
        assertEquals(777, cache.getProgress(EP2));
        assertEquals(5, cache.getProgress(EP1));

        host.delivered.clear();
        // Preloading the same name again after its file is gone must not start the loader.
        cache.preloadFile("old.dat");
        host.run();
        assertFalse(host.wasDelivered(AudioCacheLoader.class));
    }

    @Test
    public void downloadEndingAfterASwitchUpdatesTheFileItStartedIn() throws Exception {
        // first.dat is active when SLOW starts. second.dat becomes active mid-transfer, and only
        // then is the gate released.
        cache.setActiveFile("first.dat");
        cache.queueDownload(SLOW, false);
        host.runUntil(() -> host.last(PROGRESS) != null);
        cache.setActiveFile("second.dat");
        host.run();
        host.slowGate.countDown();
        host.runUntil(() -> host.last(BROADCAST_DOWNLOADED) != null);

        // Read straight from disk, first.dat records the finished download with all 65536 bytes.
        // The now-active map has no entry for it.
        AudioCacheMap first = AudioCacheMap.readFrom(host.app.getFileStreamPath("first.dat"), 10);
        assertEquals(CacheState.DOWNLOADED, first.getState(SLOW));
        assertEquals(65536, new File(first.getFilePath(SLOW)).length());
        assertFalse(cache.isInCache(SLOW));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void entriesPastCapacityDropTheOldestFile() throws Exception {
        // Adding getDefaultCapacity new URIs after EP1 pushes out EP1, the oldest entry. Its file
        // is deleted and BROADCAST_DELETED names it.
        downloaded(EP1);
        File file = new File(cache.getFilePath(EP1));
        for (int i = 0; i < getDefaultCapacity(); i++) cache.setProgress("http://example.invalid/a" + i, i);
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.isInCache(EP1));
        assertEquals(EP1, host.last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));

        // A file that cannot be deleted is reported with its path
        downloaded(EP2);
        File stuck = new File(cache.getFilePath(EP2));
        // Replacing the file with a non-empty directory of the same name makes File.delete fail.
        // Eviction must then report EP2 and the path in BROADCAST_ERROR.
        assertTrue(stuck.delete() && stuck.mkdir() && new File(stuck, "x").createNewFile());
        for (int i = 0; i < getDefaultCapacity(); i++) cache.setProgress("http://example.invalid/b" + i, i);
        host.run();
        Intent error = host.last(BROADCAST_ERROR);
        assertEquals(EP2, error.getStringExtra(EXTRA_FILE));
        assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains(stuck.getPath()));
    }

    @Test
    public void deleteIntentRemovesTheDownloadedFile() throws Exception {
        downloaded(EP1);
        File file = new File(cache.getFilePath(EP1));
        // After an explicit delete, the entry stays and is reset to READY, so a second
        // deleteCachedFile returns false.
        send(ACTION_DELETE, EXTRA_FROM_URI, EP1);
        host.runUntil(() -> host.last(BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(cache.hasFile(EP1));
        assertEquals(CacheState.READY, cache.getState(EP1));
        assertFalse(cache.deleteCachedFile(EP1));

        // A recorded file that is already gone is reset at once, with no DELETED
        downloaded(EP2);
        // The file is removed directly, so the map still records a file that no longer exists.
        assertTrue(new File(cache.getFilePath(EP2)).delete());
        host.received.clear();
        assertTrue(cache.deleteCachedFile(EP2));
        assertFalse(cache.hasFile(EP2));
        host.run();
        assertNull(host.last(BROADCAST_DELETED));

        // The service is destroyed while the file is being deleted
        downloaded(EP1);
        assertTrue(cache.deleteCachedFile(EP1));
        // The service is destroyed right after deleteCachedFile returns; the deletion must still
        // complete and broadcast.
        host.services.remove(AudioCacheService.class).destroy();
        host.runUntil(() -> host.last(BROADCAST_DELETED) != null);
        assertFalse(file.exists());
    }

    @Test
    public void stateChangesAreBroadcastAndSavedOnDestroy() throws Exception {
        cache.setActiveFile("bound.dat");
        host.run();
        // The status broadcast carries the state's name in EXTRA_STATUS and the URI in EXTRA_FILE.
        cache.setProgressWithState(EP1, 42, CacheState.PLAYING);
        host.run();
        Intent change = host.last(BROADCAST_STATUS_CHANGE);
        assertEquals("PLAYING", change.getStringExtra(EXTRA_STATUS));
        assertEquals(EP1, change.getStringExtra(EXTRA_FILE));

        // A change made after the saver wrote the file, before its SAVED reply, is still unsaved
        AudioCacheService.requestSave(host.app, cache);
        Intent save = shadowOf(host.app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        cache.setState(EP1, CacheState.PAUSED);
        host.runUntil(() -> host.last(BROADCAST_SAVED) != null);
        File file = host.app.getFileStreamPath("bound.dat");
        // Deleting the file makes the next write visible: it reappears only if destroy triggers
        // another save.
        assertTrue(file.delete());

        host.delivered.clear();
        host.services.get(AudioCacheService.class).destroy();
        host.run();
        // destroy must pass the still-unsaved PAUSED change to AudioCacheSaver, and the rewritten
        // file must hold PAUSED with progress 42.
        assertTrue(host.wasDelivered(AudioCacheSaver.class));
        host.runUntil(file::exists);
        AudioCacheMap saved = AudioCacheMap.readFrom(file, 10);
        assertEquals(CacheState.PAUSED, saved.getState(EP1));
        assertEquals(42, saved.getProgress(EP1));
    }
}
