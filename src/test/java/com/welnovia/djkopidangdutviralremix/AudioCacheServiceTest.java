/*
 * Exercises AudioCacheService and AudioCacheMap against a local HTTP server under Robolectric.
 * setUp starts the server, records the last action segment of each local broadcast into events,
 * and creates the service with a START intent. Each test then sends intents or calls service
 * methods and pumps with run(). run() delivers started services, idles the worker loopers and then
 * the main looper, until nothing more is started. Assertions read the events list, service
 * queries, files in the cache directory and maps read back from saved cache files.
 */
package com.welnovia.djkopidangdutviralremix;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String P = "com.welnovia.djkopidangdutviralremix.";
    /**
     * Never fetched: these URLs serve only as cache keys for items that put() writes straight into
     * a map.
     */
    static final String U1 = "http://host/1.mp3", U2 = "http://host/2.mp3";
    /**
     * 20000 zero bytes. Every response sends the first 1000, flushes, then sends the rest, which
     * lets /slow paths pause in between.
     */
    static final byte[] BODY = new byte[20000];

    Application app;
    HttpServer server;
    String base, tmpdir;
    ServiceController<AudioCacheService> controller;
    BroadcastReceiver receiver;
    final List<String> events = new ArrayList<>();
    /**
     * Services started by the code under test, one controller per class name, created on demand by
     * deliver().
     */
    final Map<String, ServiceController> running = new HashMap<>();
    /**
     * sent opens once a /slow response has flushed its first 1000 bytes. release lets that
     * response finish, and the handler waits for it at most 10 seconds.
     */
    final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As Android does when the app starts
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system pick a free port; base reads the chosen port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // Paths ending in .html are served as text/html, which is how refusesAnHtmlPage
            // provokes ERROR. Every other path is audio/mpeg.
            x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length is always 20000, so a finished download holds BODY.length bytes.
            x.sendResponseHeaders(200, BODY.length);
            OutputStream out = x.getResponseBody();
            out.write(BODY, 0, 1000);
            out.flush();
            if (path.startsWith("/slow")) {
                sent.countDown();
                try {
                    release.await(10, SECONDS);
                } catch (InterruptedException e) {
                }
            }
            out.write(BODY, 1000, BODY.length - 1000);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // IntentFilter rejects any intent whose categories are not all in the filter, so this lets
        // broadcasts carrying CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED")) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot, so
                // "…AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
                events.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        // START is delivered with startId 1, so the tests continue at 2 and 3.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START"))
                .create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with the services
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        for (ServiceController c : running.values()) {
            c.destroy();
        }
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    // Starts the services started so far as Android would, one instance of each
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A later intent for an already running class goes to the same controller through
            // withIntent, as Android reuses one service instance.
            ServiceController c = running.get(intent.getComponent().getClassName());
            if (c == null) {
                try {
                    c = Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(intent.getComponent().getClassName(), c);
            }
            // The startId passed is the number of running classes, so with one started class every
            // command gets 1.
            c.withIntent(intent).startCommand(0, running.size());
        }
    }

    void idleWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is left to run() so that it is idled after the workers, and replies
            // they post to it are handled in the same pass.
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    // Until nothing more is started
    void run() {
        do {
            deliver();
            idleWorkers();
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    // Files are deleted by AsyncTasks on the serial executor
    void waitForDeletes() throws Exception {
        // The serial executor runs tasks in submission order. When this no-op finishes, every
        // delete queued before it has finished too; run() then handles what those deletes posted
        // or started.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, SECONDS);
        run();
    }

    /**
     * Marks key as cached at path in the registered map for file, without any download or file on
     * disk.
     */
    void put(String file, String key, String path) {
        AudioCacheMap map = AudioCacheService.getRegisteredCache(file);
        map.setPath(key, path);
        map.setCached(key, true);
    }

    @Test
    public void downloadsIntoTheCache() {
        AudioCacheService service = controller.get();
        String url = base + "a.mp3";
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
        controller.withIntent(download).startCommand(0, 2);
        run();
        assertTrue(events.containsAll(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
        assertTrue(service.isItemCached(url));
        File file = new File(service.getItemPath(url));
        // The downloaded file sits one directory below the app cache directory.
        assertEquals(app.getCacheDir(), file.getParentFile().getParentFile());
        assertEquals(BODY.length, file.length());
        events.clear();
        // The same intent again must answer from the cache alone, with no download or progress
        // events.
        controller.withIntent(download).startCommand(0, 3);
        run();
        assertEquals(asList("ALREADY_IN_CACHE"), events);
    }

    @Test
    public void refusesAnHtmlPage() {
        AudioCacheService service = controller.get();
        service.queueDownload(base + "page.html");
        run();
        assertTrue(events.contains("ERROR"));
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(base + "page.html").state);
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        AudioCacheService service = controller.get();
        String url = base + "slow.mp3";
        service.queueDownload(url);
        deliver();
        // The worker looper blocks inside the download until release opens, so it is idled on its
        // own thread while this thread cancels.
        Thread worker = new Thread(this::idleWorkers);
        worker.start();
        // Waiting for sent guarantees that the cancel arrives mid-download, after 1000 of the
        // 20000 bytes.
        assertTrue(sent.await(10, SECONDS));
        service.cancelDownload(url);
        deliver();
        // Lets the server finish the body so the blocked worker can notice the cancel and return;
        // join then waits for it.
        release.countDown();
        worker.join();
        run();
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getItemPath(url)).exists());
        // Neither the final file nor the temp file may remain after a cancel.
        assertFalse(new File(service.getItemTempPath(url)).exists());
    }

    @Test
    public void deletesACachedItem() throws Exception {
        AudioCacheService service = controller.get();
        String url = base + "b.mp3";
        service.queueDownload(url);
        run();
        File file = new File(service.getItemPath(url));
        assertTrue(service.deleteItem(url));
        waitForDeletes();
        assertTrue(events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles() {
        AudioCacheService service = controller.get();
        service.switchCacheKey("a1");
        run();
        put("a1", U1, "/p1");
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        run();
        assertTrue(events.contains("SAVED"));
        service.switchCacheKey("b1");
        run();
        put("b1", U2, "/p2");
        // a1 is now only in its file
        AudioCacheService.registerCache("a1", null);
        service.switchCacheKey("a1");
        run();
        assertTrue(events.contains("LOADED"));
        assertTrue(service.isItemCached(U1));
        assertEquals("/p1", service.getItemPath(U1));
        // U2 was put only into b1, so it must not show under a1.
        assertFalse(service.isItemCached(U2));
        service.switchCacheKey("b1");
        run();
        assertTrue(service.isItemCached(U2));
        assertFalse(service.isItemCached(U1));
    }

    @Test
    public void preloadMergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheService service = controller.get();
        service.switchCacheKey("old");
        run();
        put("old", U1, "/p1");
        service.switchCacheKey("cur");
        run();
        // Switching from old to cur has already written old's file.
        assertTrue(app.getFileStreamPath("old").exists());
        service.preloadCache("old");
        run();
        waitForDeletes();
        assertTrue(service.isItemCached(U1));
        assertFalse(app.getFileStreamPath("old").exists());
        // After one preload of a missing file, repeating it, or preloading old once it is merged
        // and deleted, must start no service.
        service.preloadCache("gone");
        run();
        service.preloadCache("gone");
        service.preloadCache("old");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterASwitchLandsInItsOwnCacheFile() throws Exception {
        AudioCacheService service = controller.get();
        service.switchCacheKey("k1");
        run();
        String url = base + "c.mp3";
        service.queueDownload(url);
        service.switchCacheKey("k2");
        run();
        assertTrue(events.contains("DOWNLOADED"));
        // The download finished after the switch, so it is absent from k2's in-memory map but
        // present in k1's saved file.
        assertFalse(service.isItemCached(url));
        // A fresh map that sees only what the k1 file holds.
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.read(app, "k1");
        assertTrue(saved.isCached(url));
    }

    @Test
    public void aDownloadAfterAnAlreadyCachedAnswerEndsTheForegroundAndSaves() throws Exception {
        AudioCacheService service = controller.get();
        service.switchCacheKey("m1");
        run();
        // A real empty file at the path put() records, so the item counts as present on disk.
        File file = new File(app.getCacheDir(), "1.mp3");
        file.createNewFile();
        put("m1", U1, file.getPath());
        service.queueDownload(U1);
        service.queueDownload(base + "d.mp3");
        run();
        assertTrue(events.containsAll(asList("ALREADY_IN_CACHE", "DOWNLOADED", "SAVED")));
        // The ALREADY_IN_CACHE answer comes first, and the later real download must still end the
        // foreground state and save.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadFailingAfterASwitchEndsTheForeground() {
        AudioCacheService service = controller.get();
        service.switchCacheKey("e1");
        run();
        String url = base + "e.html";
        service.queueDownload(url);
        service.switchCacheKey("e2");
        run();
        // The failing .html download ends after the switch, and the foreground must still be
        // stopped and the URL no longer pending.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isPendingDownload(url));
    }

    @Test
    public void aChangeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        AudioCacheService service = controller.get();
        service.switchCacheKey("w1");
        run();
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        deliver();
        idleWorkers();
        Thread.sleep(5);
        // Written after the saver wrote the file, before its SAVED arrives
        service.setItemFlag(U1, true);
        service.setItemState(U1, CacheItem.State.DOWNLOADED);
        run();
        // With ONLY_IF_CHANGED the save is skipped unless something changed. The change made after
        // the first write must still count as unsaved, so U1 reaches the file.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 3);
        run();
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.read(app, "w1");
        assertTrue(saved.isCached(U1));
    }

    @Test
    public void theFirstCacheKeyKeepsWhatWasDownloadedBeforeIt() {
        AudioCacheService service = controller.get();
        String url = base + "f.mp3";
        service.queueDownload(url);
        run();
        service.switchCacheKey("f1");
        run();
        // A download made before any key is set must survive the first switchCacheKey.
        assertTrue(service.isItemCached(url));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedItemAndMerges() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Records key plus the success flag of each deletion, for example "ytrue".
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, success) -> deleted.add(key + success));
        for (String key : asList("x", "y")) {
            File file = new File(app.getCacheDir(), key);
            file.createNewFile();
            map.setPath(key, file.getPath());
            map.setCached(key, true);
        }
        // Reading x makes y the least recently used item, so adding z as a third item to this
        // two-item map drops y.
        map.isCached("x");
        map.setState("z", CacheItem.State.QUEUED);
        // The dropped item's file is deleted on the serial executor, so both the listener call and
        // the missing file are checked after waiting for it.
        waitForDeletes();
        assertEquals(asList("ytrue"), deleted);
        assertFalse(new File(app.getCacheDir(), "y").exists());
        // Items of the other map take the place of the same keys
        AudioCacheMap other = new AudioCacheMap(2, null);
        // After the merge, x takes other's not-cached value, and w is added with its path.
        other.setCached("x", false);
        other.setPath("w", "/w");
        map.mergeFrom(other);
        assertFalse(map.isCached("x"));
        assertEquals("/w", map.getPath("w"));
    }
}
