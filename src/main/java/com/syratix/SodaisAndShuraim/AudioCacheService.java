/*
 * Runs as an Android service that keeps a map of audio downloads for the active cache file (URI to
 * local path, state and progress), starts separate downloader, saver, loader and updater services,
 * and reacts to their replies through local broadcasts. Commands arrive as start intents in
 * onStartCommand or as direct calls from a bound client. Each item state change stamps
 * lastChangeTime and is rebroadcast, and saves run when that stamp is newer than the start of the
 * last save that replied SAVED. While counted downloads are open the service stays in the
 * foreground with a progress notification; when the count reaches zero it saves if changed and
 * leaves the foreground. Maps are shared within the process through a static registry keyed by
 * cache file name.
 */
package com.syratix.SodaisAndShuraim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.syratix.SodaisAndShuraim.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Name of the file whose save is in flight, or empty. While it is set, startSaver refuses a
     * second save of the same name, and each saver reply naming it clears it.
     */
    private String savingFile;
    /**
     * Name of the plain load in flight, or empty. startLoader skips a repeat request for it, and
     * the loader's CANCELLED, ERROR and non-merge FILE_NOT_FOUND replies act only when they name
     * it.
     */
    private String loadingFile;
    /**
     * Name under which the active map in cache belongs. Save and load requests without a name fall
     * back to it, and downloads and cancels carry it so replies can be matched to the active file.
     */
    private String currentFileName = "";
    /**
     * Count of downloads begun by downloadFile and not yet closed by endDownload; the foreground
     * notification is held while it is above zero.
     */
    private int activeDownloads;
    /**
     * URIs handed to the downloader or reported as DOWNLOADING. It is created lazily and set back
     * to null when emptied, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so every instance in the process shares it; getRegistry creates it on first use.
     */
    private static Map<String, AudioCacheMap> mapRegistry;
    /**
     * Wall-clock milliseconds of the last item state change or applied load.
     */
    private long lastChangeTime;
    /**
     * Set only on a SAVED reply, and then to the start time of that save, not the reply time.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver when the saver is started.
     */
    private long saveStartTime;
    /**
     * A file whose load waits for the save in flight; each saver reply starts it and clears it,
     * and startLoader and a plain LOADED reply also clear a matching name.
     */
    private String pendingFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() { return 1024; }

    /**
     * Turns a map's delete outcome into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path. It is reattached to each map that becomes the active cache.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
            @Override
            public final void onDelete(String from, String path, boolean status) {
                if (status) broadcastDeleted(from, path);
                else broadcastErrorMessage(from,
                    getString(R.string.unable_to_delete_file, path));
            }
        };
    /**
     * Built during field initialization, before onCreate. onCreate replaces it only when it is
     * null or EMPTY_CACHE.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    /**
     * Optional extra listener, told of each state change after the broadcast has gone out; null
     * skips it.
     */
    private CacheController.CacheStatusListener statusListener;
    /**
     * Attached to each map that becomes active. Stamping lastChangeTime here is what lets
     * hasUnsavedChanges, and with it saveIfChanged and endDownload, notice item changes.
     */
    private CacheController.CacheStatusListener cacheStatusListener =
        new CacheController.CacheStatusListener() {
            @Override
            public final void onStateChanged(String from, CacheItem.CacheState state) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(state, from);
                if (statusListener != null) statusListener.onStateChanged(from, state);
            }
        };

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles the saver's three replies in the same way apart from the broadcast sent. A reply for
     * any name other than savingFile is dropped; otherwise savingFile is cleared so a new save may
     * start, and a waiting load is started. Only SAVED moves lastSaveTime, so after a cancelled or
     * failed save hasUnsavedChanges stays true and a later saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syratix.SodaisAndShuraim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFile)) return;
                // Only changes made before the save started are in the file.
                lastSaveTime = saveStartTime;
                broadcastSave(fileName);
                savingFile = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // The waiting load starts only after savingFile has been cleared above.
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.syratix.SodaisAndShuraim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFile)) return;
                broadcastCancelled(fileName);
                savingFile = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.syratix.SodaisAndShuraim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFile)) return;
                broadcastError();
                savingFile = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles the downloader's replies. A reply counts as belonging to the active file when its
     * EXTRA_AUDIO_CACHE_FILENAME, stamped with currentFileName when the download or cancel was
     * sent, still equals currentFileName. Otherwise it is applied to the active map only if the
     * URI is already in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isActiveFile = fileName != null && fileName.equals(currentFileName);

            if ("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from == null || from.length() == 0) return;
                // A DOWNLOADING reply for a URI of another file that the active map does not hold
                // is ignored.
                if (!isActiveFile && !cache.isInCache(from)) return;

                String to = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setState(from, CacheState.DOWNLOADING);
                // Adding to the set is idempotent, so a URI already tracked by downloadFile is not
                // counted twice; tracking it lets the later DOWNLOADED, CANCELLED or ERROR reply
                // close it.
                trackDownload(from);
                broadcastDownloading(from, to);
            }
            if ("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from == null || from.length() == 0) return;
                if (isActiveFile || cache.isInCache(from)) {
                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setSaved(from, true);
                    cache.setState(from, CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The client's PendingIntent travels through the downloader and is fired here;
                    // a PendingIntent that was cancelled is ignored.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try { autoPlayIntent.send(); }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Must be read before the URI is removed below, or isPendingDownload would
                    // always be false. A reply for the active file closes the count even when its
                    // URI was never tracked.
                    boolean tracked = isActiveFile || isPendingDownload(from);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(from, to);
                    // Sent after the DOWNLOADED broadcast; when this was the last open download,
                    // endDownload saves if changed and leaves the foreground.
                    if (tracked) endDownload();
                }

                // If this download belongs to a different (inactive) file,
                // update that file's cache via AudioCacheUpdater
                if (!isActiveFile) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (fileName != null && fileName.length() > 0
                            && from != null && from.length() > 0
                            && path != null && path.length() > 0) {
                        // Carries all of the downloader's extras, including autoplay ones, plus
                        // the owning file, the URI and the path; AudioCacheUpdaterReceiver handles
                        // the updater's replies. A URI that is also in the active map is updated
                        // by both branches.
                        Intent updateIntent = new Intent("com.syratix.SodaisAndShuraim.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                        updateIntent.putExtra("com.syratix.SodaisAndShuraim.extra.KEY", from);
                        updateIntent.putExtra("com.syratix.SodaisAndShuraim.extra.PATH", path);
                        // ContextCompat starts a foreground service on API 26 and up and a plain
                        // service below.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if ("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from == null || from.length() == 0) return;
                if (isActiveFile || cache.isInCache(from)) {
                    // Both counts read as 0 when the extra is absent.
                    long progress = intent.getLongExtra("com.syratix.SodaisAndShuraim.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.syratix.SodaisAndShuraim.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String desc = "";
                    // Only the last path segment is shown: "/x/y/a.mp3" gives "a.mp3". A backslash
                    // is tried only when there is no forward slash, and a path with neither is
                    // shown whole.
                    if (path != null) {
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) slash = path.lastIndexOf('\\');
                        desc = slash >= 0 ? path.substring(slash+1) : path;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(desc)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startDownloadForeground, so the foreground notification
                    // is updated in place rather than a second one being shown.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from == null || from.length() == 0) return;
                if (isActiveFile || cache.isInCache(from)) {
                    // The item is marked cancelled whenever the URI is known, but the download
                    // count is closed only for the active file or a tracked URI.
                    cache.setState(from, CacheState.CANCELLED);
                    if (isActiveFile || isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        endDownload();
                    }
                }
            }
            else if ("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from == null || from.length() == 0) return;
                if (isActiveFile || cache.isInCache(from)) {
                    // Same pattern as CANCELLED: state is set first, an error is broadcast, and
                    // only tracked downloads or downloads of the active file close the count.
                    cache.setState(from, CacheState.ERROR);
                    // A non-empty downloader message is forwarded under EXTRA_ERROR_MESSAGE, with
                    // the URI under EXTRA_FILE. Otherwise a generic error is sent.
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null && error.length() > 0) broadcastErrorMessage(from, error);
                    else broadcastError();
                    if (isActiveFile || isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        endDownload();
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles two kinds of load: a plain load of the active file, which switches the cache, and a
     * MERGE_AND_DELETE preload started by preloadFile, which folds another file's saved items into
     * the active map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syratix.SodaisAndShuraim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() == 0) return;

                // Merge path: the map registered under fileName takes over both callbacks, absorbs
                // the current map's items, becomes the active cache and is registered under
                // currentFileName. The preloaded file is then deleted from disk, marked not found
                // and dropped from the registry under its own name.
                if (intent.getBooleanExtra("com.syratix.SodaisAndShuraim.extra.MERGE_AND_DELETE", false)) {
                    // A preload of the active file's own name is ignored, so its saved file is not
                    // deleted.
                    if (fileName.equals(currentFileName)) return;
                    // Without a map registered under fileName nothing is merged or deleted, and
                    // the name is not marked.
                    AudioCacheMap map = getMap(fileName);
                    if (map == null) return;

                    if (map != null) {
                        map.deleteCallback = deleteCallback;
                        map.statusListener = cacheStatusListener;
                        if (map != cache && cache != null) map.mergeFrom(cache);
                        cache = map;
                        registerMap(currentFileName, cache);
                    }

                    // getFileStreamPath resolves the name in the app's private files directory;
                    // the delete result is not used.
                    File file = AudioCacheService.this.getFileStreamPath(fileName);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onResult(boolean ok) { }
                                });
                        task.execute(path);
                    }
                    // Marking the name makes preloadFile skip it from now on, so the deleted file
                    // is not requested again.
                    markNotFound(AudioCacheService.this, fileName);
                    // The active map stays registered under currentFileName; only the old name is
                    // removed.
                    if (mapRegistry != null) mapRegistry.remove(fileName);
                    if (fileName != null) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else {
                    // Only the active file's load is applied. A late reply for a file the user has
                    // switched away from is dropped; it still ends the load in flight under its
                    // name.
                    if (!fileName.equals(currentFileName)) {
                        if (fileName.equals(loadingFile)) loadingFile = "";
                        return;
                    }
                    // With useCache true, a registered map absorbs the current items. If no map is
                    // registered under fileName, switchCache makes an empty one; its startLoader
                    // call returns at once because loadingFile still holds this name, and
                    // loadingFile is cleared just below.
                    switchCache(fileName, true);
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Cleared last, so a load request for the same name made during this handler
                    // is still refused.
                    loadingFile = "";
                }
            }
            else if ("com.syratix.SodaisAndShuraim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Preloads never set loadingFile, so a preload's CANCELLED reply is dropped here.
                if (fileName == null || !fileName.equals(loadingFile)) return;
                broadcastCancelled(fileName);
                loadingFile = "";
            }
            else if ("com.syratix.SodaisAndShuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A preload that finds no file marks the name so preloadFile will not ask again; a
                // plain load that finds nothing reports a generic error and ends.
                if (intent.getBooleanExtra("com.syratix.SodaisAndShuraim.extra.MERGE_AND_DELETE", false)) {
                     markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName == null || !fileName.equals(loadingFile)) return;
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.syratix.SodaisAndShuraim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A failed preload is ignored; there is no loadingFile entry to clear for it.
                if (!intent.getBooleanExtra("com.syratix.SodaisAndShuraim.extra.MERGE_AND_DELETE", false)) {
                    if (fileName == null || !fileName.equals(loadingFile)) return;
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles replies from AudioCacheUpdater, which receives downloads finished for a file other
     * than the active one. A download begun by downloadFile whose file is no longer active and
     * whose URI is not in the current map is not closed by the downloader's DOWNLOADED reply; it
     * stays in pendingDownloads and is closed here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syratix.SodaisAndShuraim.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.KEY");
                if (from == null || from.length() == 0) return;
                String path = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.PATH");

                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoPlayIntent != null) {
                        try { autoPlayIntent.send(); }
                        catch (PendingIntent.CanceledException e) {}
                    }
                }

                // Untracked URIs still get the DOWNLOADED broadcast below so listeners learn the
                // path, but do not touch the download count.
                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(from, path);
                    endDownload();
                }
                else broadcastDownloaded(from, path);
            }
            else if ("com.syratix.SodaisAndShuraim.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.KEY");
                if (from == null || from.length() == 0) return;
                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    endDownload();
                }
            }
            else if ("com.syratix.SodaisAndShuraim.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.syratix.SodaisAndShuraim.extra.KEY");
                if (from == null || from.length() == 0) return;
                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    endDownload();
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through this
     * process-local manager.
     */
    LocalBroadcastManager broadcastManager;
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id must match the one given to NotificationCompat.Builder in
        // getNotificationBuilder; channels are needed from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "audio_cache";
            CharSequence name =
                getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                new NotificationChannel(id, name, importance);
            // Hidden on the lock screen, no badge, lights or vibration, at low importance.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        // cacheStatusListener is declared after cache, so it is still null when the field
        // initializer builds the first map; attaching it here is what makes that map's changes
        // stamp lastChangeTime.
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syratix.SodaisAndShuraim.FileDownloader.broadcast.ERROR");
            // The other services' replies carry CATEGORY_DEFAULT, and an intent matches only if
            // the filter lists each of its categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratix.SodaisAndShuraim.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting here means a save left over from an earlier instance does not block
                // startSaver.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratix.SodaisAndShuraim.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratix.SodaisAndShuraim.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syratix.SodaisAndShuraim.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheService>(this); }

    /**
     * Returning true asks Android to call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }
    @Override
    public void onTaskRemoved(Intent intent) { super.onTaskRemoved(intent); }
    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (ACTION_START.equals(action)) {
            // Starting only keeps the service running
        }
        else if (ACTION_SAVE_CACHE.equals(action)) {
            // Defaults to false, so a plain save request saves even without changes.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped when nothing has changed since
            // the start of the last save that replied SAVED.
            if (!onlyIfChanged || hasUnsavedChanges()) saveFile(fileName);
        }
        else if (ACTION_LOAD_CACHE.equals(action)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // An empty name, with no active file to fall back on, makes startLoader return without
            // loading.
            startLoader(fileName);
        }
        else if (ACTION_SET_ITEM.equals(action)) {
            // Nothing to do
        }
        else if (ACTION_DOWNLOAD.equals(action)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(from, overwrite, autoPlay, autoPlayIntent);
        }
        else if (ACTION_DELETE.equals(action)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(from);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here keeps the save below from being refused by a save whose
            // reply can no longer be received.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is nulled, because saveFile hands cache to startSaver, which
        // returns on a null map.
        saveIfChanged();

        // The map stays in the registry after startSaver, so its callbacks are detached to stop it
        // calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Start actions handled by onStartCommand; the EXTRA_ and BROADCAST_ names below make up the
     * service's intent contract.
     */
    public static final String ACTION_START =
            "com.syratix.SodaisAndShuraim.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = 
            "com.syratix.SodaisAndShuraim.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = 
            "com.syratix.SodaisAndShuraim.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
            "com.syratix.SodaisAndShuraim.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = 
            "com.syratix.SodaisAndShuraim.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.syratix.SodaisAndShuraim.AudioCache.action.DELETE";
    public static final String EXTRA_FROM_URI =
            "com.syratix.SodaisAndShuraim.extra.FROM_URI";
    public static final String EXTRA_FILENAME =
            "com.syratix.SodaisAndShuraim.extra.FILENAME";
    /**
     * Names the cache file a download belongs to, whereas EXTRA_FILENAME names the file being
     * saved or loaded.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.syratix.SodaisAndShuraim.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.syratix.SodaisAndShuraim.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE =
            "com.syratix.SodaisAndShuraim.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =
            "com.syratix.SodaisAndShuraim.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.syratix.SodaisAndShuraim.extra.AUTOPLAY_INTENT";

    /**
     * Outgoing broadcasts, each sent with CATEGORY_DEFAULT through the local broadcast manager.
     */
    public static final String BROADCAST_DELETED =
            "com.syratix.SodaisAndShuraim.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED =
            "com.syratix.SodaisAndShuraim.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.syratix.SodaisAndShuraim.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING =
         "com.syratix.SodaisAndShuraim.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR =
         "com.syratix.SodaisAndShuraim.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED =
         "com.syratix.SodaisAndShuraim.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED =
         "com.syratix.SodaisAndShuraim.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED =
         "com.syratix.SodaisAndShuraim.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE =
         "com.syratix.SodaisAndShuraim.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Holds CacheState.name(), so receivers can turn it back with CacheState.valueOf.
     */
    public static final String EXTRA_STATUS =
         "com.syratix.SodaisAndShuraim.extra.STATUS";
    /**
     * Holds the item's URI on STATUS_CHANGE and on ERROR with a message; the generic ERROR sends
     * an empty string.
     */
    public static final String EXTRA_FILE =
         "com.syratix.SodaisAndShuraim.extra.FILE";
    public static final String EXTRA_TO_PATH =
         "com.syratix.SodaisAndShuraim.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE =
        "com.syratix.SodaisAndShuraim.extra.ERROR_MESSAGE";

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no message and an empty EXTRA_FILE, so receivers cannot tell which item or file
     * failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSave(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * status must be non-null, since name() is called on it.
     */
    void broadcastStatusChange(CacheState status, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    public String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Example: a change at 1000 ms and a save started at 1200 ms that replies SAVED at 1500 ms
     * give false; a further change at 1300 ms, while that save was in flight, gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Makes the map registered under fileName active. With no registered map an empty one is
     * created, registered and a load requested. An existing map gets this service's callbacks
     * again, and with useCache true absorbs the items of the map being replaced. currentFileName
     * follows in both cases.
     */
    private void switchCache(String fileName, boolean useCache) {
        AudioCacheMap map = getMap(fileName);

        if (map == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cache.statusListener = cacheStatusListener;
            registerMap(fileName, cache);
            startLoader(fileName);
        }
        else {
            // Reattached because a registered map may have had its callbacks cleared in onDestroy.
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusListener;
            if (useCache && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
        }
        currentFileName = fileName;
    }

    private void trackDownload(String from) {
        // ArraySet keeps memory low for the few downloads usually open at once.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(from);
    }

    final boolean isPendingDownload(String from) {
        // Null-safe on both the set and the URI; null or an empty set mean nothing is pending.
        return pendingDownloads == null || from == null ? false : pendingDownloads.contains(from);
    }

    private void startDownloadForeground(Notification notification) {
        // startForeground runs on each call with the same id, so the notification is replaced
        // rather than added.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void endDownload() {
        // Example: with a count of 2, the first call leaves 1 and returns; the second reaches 0,
        // saves if changed and leaves the foreground.
        --activeDownloads;
        if (activeDownloads > 0) return;
        // A count driven below zero by an extra call is reset, and the save and stopForeground
        // below still run.
        activeDownloads = 0;
        saveIfChanged();
        stopForeground(true);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused; callers set the content text and progress on this shared
            // builder, so earlier values remain until overwritten.
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private static Map<String, AudioCacheMap> getRegistry() {
        // Creates the map on first use and returns the stored one afterward.
        return mapRegistry = mapRegistry == null ? new ConcurrentHashMap<String, AudioCacheMap>() : mapRegistry;
    }

    public static AudioCacheMap getMap(String fileName) {
        // Returns null for a null or empty name, and before anything has been registered.
        if (fileName == null || fileName.length() <= 0) return null;
        return mapRegistry != null ? mapRegistry.get(fileName) : null;
    }

    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        Map<String, AudioCacheMap> registry = getRegistry();
        if (registry == null) return;
        // Passing a null map removes the entry instead of storing null, which ConcurrentHashMap
        // would reject.
        if (map != null) registry.put(fileName, map);
        else registry.remove(fileName);
    }

    // Saves directly through a running service, or starts one that saves only if the cache changed
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent(ACTION_SAVE_CACHE, null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }

    /**
     * Stores a "notfound_" flag per file name in this service's preferences; preloadFile reads the
     * same key and skips names so marked. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        // Example: file name "a.cache" is stored under the key "notfound_a.cache".
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    private void startSaver(String fileName, AudioCacheMap map) {
        // An empty name, which is what saveIfChanged passes before any file is active, starts no
        // save.
        if (fileName == null || fileName.length() <= 0) return;
        // Returns while a save of the same name is in flight, so a repeated request is dropped
        // rather than queued.
        if (map == null || fileName.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, map);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // The saver is given only the file name, so the map is registered under that name before
        // the saver starts.
        savingFile = fileName;
        // Changes stamped after this moment keep hasUnsavedChanges true after the SAVED reply.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        // A request for the name already loading is ignored, so a repeated load gives one reply.
        if (fileName.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loadingFile = fileName;
        startService(intent);
        if (fileName.equals(pendingFileName)) pendingFileName = "";
    }

    private void saveIfChanged() {
        // With no active file, currentFileName is empty and startSaver returns without saving.
        if (hasUnsavedChanges()) saveFile(currentFileName);
    }

    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    public void preloadFile(String fileName) {
        // fileName must be non-null; an empty name does nothing.
        if (fileName.length() == 0) return;
        boolean preload = true;

        if (fileName.length() > 0) {
            SharedPreferences prefs =
                getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                preload = !prefs.getBoolean("notfound_" + fileName, false);
        }
        // Names that an earlier preload found missing are skipped.
        if (!preload) return;
        if (fileName.equals(currentFileName)) return;
        // loadingFile is not set, so a preload can run beside a plain load; its LOADED reply takes
        // the merge path in AudioCacheLoaderReceiver.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra("com.syratix.SodaisAndShuraim.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * These setters and getters delegate to the active map and do nothing, or return a default,
     * while cache is null, as after onDestroy.
     */
    public void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    public void setProgressWithState(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) cache.setProgressWithState(fromUri, progress, status);
    }

    public void setState(String fromUri, CacheItem.CacheState status) {
        if (cache != null) cache.setState(fromUri, status);
    }

    public CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public void setSaved(String fromUri, boolean saved) {
        if (cache != null) cache.setSaved(fromUri, saved);
    }

    /**
     * Same as downloadFile without overwrite and without a PendingIntent to fire.
     */
    public boolean queueDownload(String fromUri, boolean autoPlay) {
        return downloadFile(fromUri, false, autoPlay, null);
    }

    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay,
                                PendingIntent autoPlayIntent) {
        // A URI already pending returns true at once, without raising the download count a second
        // time.
        if (isPendingDownload(fromUri)) return true;
        // The count is raised and the service goes foreground before the checks below. A call
        // that then returns false or finds the file already cached ends it again.
        startDownloadForeground(getNotificationBuilder().setContentText("").build());
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            endDownload();
            return false;
        }

        // Without overwrite, a recorded file that still exists on disk is reported as already
        // cached and nothing is downloaded.
        if (!overwrite && (cache.hasFile(fromUri))) {
            String path = cache.getFilePath(fromUri);
            // A recorded file missing on disk falls through and is downloaded again.
            if (new File(path).exists()) {
                cache.setState(fromUri, CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                endDownload();
                return true;
            }
        }

        // With external storage unavailable the request fails and the count raised above is
        // closed.
        if (!ExternalStorageUtils.isAvailable()) {
            endDownload();
            return false;
        }
        // Marked QUEUED before the downloader starts; the DOWNLOADING reply moves it on.
        cache.setState(fromUri, CacheState.QUEUED);

        // mkdirs returns false when the directory already exists, so its result is not checked.
        File cacheDir = new File(cache.getCacheDirectory());
        cacheDir.mkdirs();
        // The item's path is set to the temp path before the downloader starts; the destination
        // sent to the downloader is read back with getFilePath after that.
        String path = cache.getTempPath(fromUri);
        cache.setPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
        intent.putExtra("com.syratix.SodaisAndShuraim.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        // Stamps the active file so later replies can be matched to it even after the user
        // switches files.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra("com.syratix.SodaisAndShuraim.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        // The overwrite argument only bypasses the already-cached check above; the downloader is
        // sent false whatever was passed.
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> badMimeTypes = new ArrayList<String>();
        badMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.syratix.SodaisAndShuraim.extra.UNACCEPTABLE_MIME_TYPES",
                badMimeTypes);
        startService(intent);
        // Tracked after the downloader is started, so the DOWNLOADED, CANCELLED or ERROR reply
        // closes this count.
        trackDownload(fromUri);
        return true;
    }

    public String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    public String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    public boolean hasFile(String fromUri) {
        return cache != null ? cache.hasFile(fromUri) : false;
    }
    public boolean isInCache(String fromUri) {
        return cache != null ? cache.isInCache(fromUri) : false;
    }

    public void setActiveFile(String fileName) {
        // fileName must be non-null; an empty name or the name already active does nothing.
        if (fileName.length() == 0) return;
        if (cache != null) {
            if (fileName.equals(currentFileName)) return;
            // With a file already active, its map is registered and saved under its name, then the
            // new file's map is made active without taking in the old items.
            if (currentFileName != null && currentFileName.length() > 0) {
                registerMap(currentFileName, cache);
                saveFile(currentFileName);
            }
            else {
                // With no file active yet, items gathered so far are carried into the new file's
                // map.
                switchCache(fileName, true);
                return;
            }
        }
        // Also reached when cache is null, in which case there are no items to carry over.
        switchCache(fileName, false);
    }

    public boolean deleteCachedFile(final String fromUri) {
        // Returns false when storage is unavailable or the item has no file; true means the delete
        // was started or the item needed no change.
        if (cache == null || fromUri == null || fromUri.length() == 0) return false;
        if (!ExternalStorageUtils.isAvailable() || !cache.hasFile(fromUri))
            return false;
        final String to = cache.getFilePath(fromUri);
        // An empty path counts as nothing to delete and returns true with no state change.
        if (to == null || to.length() <= 0) return true;
        // The map is held here, as onDestroy clears cache before a delete may end.
        final AudioCacheMap map = cache;

        // The delete runs asynchronously; state changes and the DELETED or ERROR broadcast happen
        // in the callback, after this method has returned true.
        if (new File(to).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                map.setSaved(fromUri, false);
                                map.setState(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, to);
                            }
                            else
                                broadcastErrorMessage(fromUri,
                                    getString(R.string.unable_to_delete_file, to));
                        }
                    });
            task.execute(to);
        }
        else {
            // A file already gone from disk only resets the item, with no DELETED broadcast.
            cache.setSaved(fromUri, false);
            cache.setState(fromUri, CacheState.READY);
        }
        return true;
    }

    @Override
    public int getProgress(String fromUri) {
        // Returns -1 while no map is active.
        return cache != null ? cache.getProgress(fromUri) : -1;
    }

    @Override
    public CacheState getState(String fromUri) {
        return cache != null ? cache.getState(fromUri) : CacheState.NONE;
    }

    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cache.getState(fromUri);
            // Only queued or downloading items can be cancelled; the state changes when the
            // downloader replies CANCELLED.
            if (state != CacheState.DOWNLOADING && state != CacheState.QUEUED) return;
            Intent intent =
                new Intent("com.syratix.SodaisAndShuraim.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra("com.syratix.SodaisAndShuraim.extra.TIMESTAMP", System.currentTimeMillis());
            // Carries the active file so the CANCELLED reply matches the same file as the download
            // did.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }
}
