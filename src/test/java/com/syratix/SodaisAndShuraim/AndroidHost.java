/*
 * Acts as a JUnit rule around each test. before mounts storage, registers playable media and
 * starts a local HTTP server; after releases the slow response, stops the server and clears static
 * state. Tests drive the app through bind, listen, run and runUntil. run and runUntil take the
 * start intents that Robolectric queues and pass them to services created on demand by controller,
 * one instance per class. They also idle the main looper so posted work and broadcasts happen.
 */
package com.syratix.SodaisAndShuraim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part around the app under Robolectric: creates each service on its
 * first start or bind and hands its binder to the binding side, delivers start intents, mounts
 * external storage, and serves the feed stand-in (stubs/feed) on 127.0.0.1:8766. Media registered here is what
 * MediaPlayer can play.
 */
public class AndroidHost extends ExternalResource {
    /**
     * A fixed port on the loopback address; the app is handed URLs that start with this.
     */
    static final String FEED = "http://127.0.0.1:8766/";
    static final File FEED_DIR = new File("stubs/feed");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so repeated starts and binds reach the same service
     * instance, as they would on a device.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Served ahead of files in FEED_DIR; keys are request paths without the leading slash.
     */
    final Map<String, byte[]> extraFiles = new HashMap<>();
    /** slow.wav sends 16 KiB of 64 KiB, then waits for this gate. */
    final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Filled by the receivers that listen registers, in the order the broadcasts arrive.
     */
    final List<Intent> received = new ArrayList<>();
    /** Every start intent delivered to a service. */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Set in before and cleared in after, so it points to the rule of the running test only.
     */
    static AndroidHost current;
    /** Bind intents, which Robolectric lists among the started ones. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private final boolean serveFeed;
    private HttpServer server;
    /**
     * Incremented on each delivery and shared by all services, so start ids run 1, 2, 3 across the
     * test.
     */
    private int startId;

    AndroidHost() {
        this(true);
    }

    /**
     * serveFeed false leaves the feed to stubs/feed/serve.sh.
     */
    AndroidHost(boolean serveFeed) {
        this.serveFeed = serveFeed;
    }

    @Override
    protected void before() throws Exception {
        current = this;
        // Makes ExternalStorageUtils.isAvailable return true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int n = 1; n <= 3; n++) {
            // Each episode is registered both at its feed URL and at the path
            // AudioCacheMap.EMPTY_CACHE.getTempPath gives for it. That way the player can open it
            // either way, with durations of 1000, 2000 and 3000 ms.
            addMedia(FEED + "episode" + n + ".wav", n * 1000);
            addMedia(AudioCacheMap.EMPTY_CACHE.getTempPath(FEED + "episode" + n + ".wav"), n * 1000);
        }
        if (!serveFeed) return;
        // A backlog of 0 lets the system pick the queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.equals("slow.wav")) {
                // Declares 65536 bytes, so the client counts toward a known total while the body
                // arrives in two parts: 16384 + 49152 = 65536.
                exchange.sendResponseHeaders(200, 65536);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[16384]);
                    // Flushing before the wait lets the client read the first 16 KiB and report
                    // progress while the rest is held back.
                    out.flush();
                    slowGate.await(10, TimeUnit.SECONDS);
                    out.write(new byte[49152]);
                } catch (InterruptedException | IOException e) {
                    // The client went away
                }
                // Closed on every path, including a client that disconnected mid-body.
                exchange.close();
                return;
            }
            byte[] body = extraFiles.get(name);
            File file = new File(FEED_DIR, name);
            // Checked only when extraFiles has no entry, so a test can override a file in
            // stubs/feed.
            if (body == null && file.isFile()) body = Files.readAllBytes(file.toPath());
            if (body == null) {
                // A length of -1 tells the server there is no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A .html file arrives as text/html, which FileDownloader rejects when that type
                // is listed in UNACCEPTABLE_MIME_TYPES; everything else but .xml is served as
                // audio/wav.
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml")
                    ? "application/rss+xml" : name.endsWith(".html") ? "text/html" : "audio/wav");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        // Releases a slow.wav handler that is still waiting, so stopping the server does not wait
        // up to 10 s.
        slowGate.countDown();
        if (server != null) server.stop(0);
        current = null;
        // Static state outlives the test in the same JVM, so the next test must start without a
        // playlist.
        Podcast21266_PlaylistManager.setPlaylist(null);
        // Clears the static field by name, so the next test's AudioCacheService starts with no
        // registry.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "mapRegistry", null);
        // Robolectric keeps static state from test to test; a new process starts without it
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Records the app's local broadcasts of these actions in received.
     */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The app's replies carry CATEGORY_DEFAULT, and a filter without it would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; it goes away when after drops the
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * The last recorded broadcast of the action, or null.
     */
    Intent last(String action) {
        // Searches from newest to oldest, so repeated broadcasts return the latest.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) return received.get(i);
        }
        return null;
    }

    void addMedia(String source, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
            new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        // Null for a service that no start or bind has created yet.
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Delivers every start and bind until none is left and the main thread is idle.
     */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        // Capped at 100 rounds so a service that keeps restarting itself cannot hang the test;
        // after that, run returns without error.
        for (int round = 0; round < 100; round++) {
            Intent intent;
            boolean delivered = false;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Bind intents are matched by identity and skipped, so binding does not also call
                // onStartCommand.
                if (!removeSame(bindIntents, intent)) deliver(intent);
                delivered = true;
            }
            // Runs work posted to the main thread, such as onPostExecute and broadcast delivery,
            // which may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            // Stops only after a round that delivered nothing and left the queue empty, because
            // idling may have queued new starts.
            if (!delivered && shadowApp.peekNextStartedService() == null) return;
        }
    }

    /**
     * Runs the app, background threads included, until the condition holds (20 s at most).
     */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        run();
        // Worker threads such as the IntentService thread and AsyncTask keep running between
        // polls. Calling run every 10 ms delivers whatever they start or post.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            run();
        }
    }

    private static boolean removeSame(List<Intent> intents, Intent intent) {
        for (int i = 0; i < intents.size(); i++) {
            // Compares references, not equals, so a start intent equal to a bind intent is still
            // delivered.
            if (intents.get(i) == intent) {
                intents.remove(i);
                return true;
            }
        }
        return false;
    }

    void bind(Intent intent) {
        bindIntents.add(intent);
        // Creates the service on first use, so onBind is called on the same instance that later
        // start intents reach.
        ServiceController<? extends Service> controller = controller(intent);
        // Registers the binder from onBind for this intent, so the app's bindService with it gets
        // this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            controller.get().onBind(intent));
    }

    private void deliver(Intent intent) {
        delivered.add(intent);
        // Starts with flags 0; the intent is set on the controller first so onStartCommand
        // receives it.
        controller(intent).withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            // Needs an explicit intent; an intent without a component would throw at
            // getComponent().getClassName().
            serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // create runs onCreate once; later intents reuse the stored controller without
            // creating the service again.
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
        }
        return controller;
    }

    /**
     * The audio service's MediaPlayer.
     */
    ShadowMediaPlayer player() {
        // Reads the service's private field by name; the audio service must already be running, or
        // the lookup has no instance to read.
        MediaPlayer player = ReflectionHelpers.getField(service(AudioService.class), "player");
        return shadowOf(player);
    }

    /**
     * Whether a start intent reached the service class.
     */
    boolean wasDelivered(Class<?> serviceClass) {
        for (Intent intent : delivered) {
            // Matches by component class name against every start intent delivered during the
            // test.
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) return true;
        }
        return false;
    }
}
