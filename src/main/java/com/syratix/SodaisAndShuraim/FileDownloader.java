/*
 * Requests run one after another on the IntentService worker thread. Cancellation goes through the
 * static cancelled set instead: onStartCommand fills it on the main thread, and the download loop
 * checks it between reads. onHandleIntent checks the request and skips a file that already exists
 * unless EXTRA_OVERWRITE is set. It then calls download to fill the .part file, renames that file,
 * and sends the outcome through reply and broadcast.
 */
package com.syratix.SodaisAndShuraim;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras, so the
 * cache file name and the autoplay extras travel with it. The file is written beside TO_PATH and
 * moved there once complete, so a file at TO_PATH is always whole.
 */
public class FileDownloader extends IntentService {
    /**
     * Sent with the same EXTRA_FROM_URI as the download it should stop.
     */
    public static final String ACTION_CANCEL = "com.syratix.SodaisAndShuraim.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.syratix.SodaisAndShuraim.FileDownloader.broadcast.";
    /**
     * Progress broadcasts are at least this far apart, so a fast link does not flood receivers
     * with one intent per 16 KiB buffer.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * URIs asked to cancel. CANCEL is noted here at once, ahead of the queue; when it reaches
     * the queue, the download it stopped has already ended, and the note is dropped.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue. This lets a download
        // that is already running see the request at its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The worker can be handed a null intent when the system restarts the service, so a null
        // intent is ignored.
        if (intent == null) return;
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By now the download this cancel targeted has already finished, so the note is
            // cleared and later requests for the same URI run normally.
            cancelled.remove(from);
            return;
        }
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (from == null || to == null) return;
        // A request queued before the CANCEL for its URI reaches the worker is answered CANCELLED
        // without touching the network.
        if (cancelled.contains(from)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File dest = new File(to);
        // An existing file is whole, because only a finished .part file is renamed to TO_PATH, so
        // it is reported as downloaded again.
        if (dest.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        // For example, TO_PATH /x/ep.mp3 is written as /x/ep.mp3.part until the transfer ends.
        File part = new File(to + ".part");
        try {
            if (download(intent, from, part)) {
                // Parsed as (exists and delete failed) or rename failed. An old file that cannot
                // be removed throws before any rename is tried.
                if (dest.exists() && !dest.delete() || !part.renameTo(dest))
                    throw new IOException("Unable to move " + part + " to " + to);
                broadcast(intent, "DOWNLOADED");
            } else {
                // A cancelled transfer leaves no partial file behind.
                part.delete();
                broadcast(intent, "CANCELLED");
            }
        } catch (IOException e) {
            part.delete();
            Intent error = reply(intent, "ERROR");
            // Some exceptions carry no message, so the exception's toString is sent instead, and
            // the ERROR broadcast always has text.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Returns false when the download was cancelled.
     */
    private boolean download(Intent request, String from, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            // Sent only when the request supplies it; otherwise the connection's default Accept
            // header is used.
            String accept = request.getStringExtra("com.syratix.SodaisAndShuraim.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx passes. For example, 404 gives 4 and throws, and 304 gives 3 and throws
            // too.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(
                "com.syratix.SodaisAndShuraim.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Strips parameters and case before comparing; for example, "Audio/MPEG;
                // charset=x" becomes "audio/mpeg".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mime))
                    throw new IOException(getString(R.string.unacceptable_mime_type, mime));
            }
            // This is -1 when the server sends no length. The done == total test below then never
            // holds, and receivers get -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            File dir = part.getParentFile();
            // Creates missing parent folders; mkdirs returning false because they already exist is
            // harmless.
            if (dir != null) dir.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                // Starting one interval in the past makes the first chunk always report. For
                // example, at now = 0, 0 - (-250) = 250 meets the interval.
                long lastReport = -PROGRESS_INTERVAL_MS;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel stops the transfer after at most one
                    // more buffer is read.
                    if (cancelled.contains(from)) return false;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // done == total forces a report for the last chunk, so receivers see 100% even
                    // when it comes within the interval.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS || done == total) {
                        lastReport = now;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra("com.syratix.SodaisAndShuraim.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.syratix.SodaisAndShuraim.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Catches a cancel that came after the last read, so a file cancelled at the very end
            // is not moved into place.
            return !cancelled.contains(from);
        } finally {
            // Runs on every path, including early returns and exceptions, so no connection is left
            // open.
            connection.disconnect();
        }
    }

    private Intent reply(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // The intent carries the default category, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so a receiver can tell which download a broadcast belongs to
        // without keeping its own map.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, name));
    }
}
