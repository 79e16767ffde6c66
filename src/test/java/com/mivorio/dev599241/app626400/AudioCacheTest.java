/*
 * Robolectric tests of AudioCacheService, run end to end against a local HTTP server on the
 * loopback address. Each test calls the cache service, takes the IntentService it started
 * (FileDownloader, AudioCacheSaver or AudioCacheLoader) from the shadow application and runs it by
 * hand, so broadcasts reach the received list only once the worker and main loopers are idled.
 * Assertions check the cache state, broadcast actions and extras, and the files on disk. The
 * /slow.wav route and the release latch let a test cancel a download part-way through.
 */
package com.mivorio.dev599241.app626400;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mivorio.dev599241.app626400.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "com.mivorio.dev599241.app626400.";
    /**
     * 100000 bytes filled from a Random seeded with 1 in setUp, so every run serves the same
     * content.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /** Holds the answer for /slow.wav after its first 20000 bytes. */
    private final CountDownLatch release = new CountDownLatch(1);
    /** Broadcasts as receivers get them on the main thread. */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Created through Robolectric.setupService, so its onCreate has run before each test.
     */
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(AUDIO);
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets the server answer other requests while a /slow.wav handler waits on
        // the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /missing.wav answers 404 with no body (length -1).
            if (path.equals("/missing.wav")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // /page.wav claims text/html so the downloader rejects it for its content type; every
            // other path is audio/wav.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.wav") ? "text/html" : "audio/wav");
            // Announces the full 100000 bytes up front, which the first test expects back as
            // TOTAL_BYTES.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 20000 bytes are flushed so a PROGRESS broadcast can go out before
                // /slow.wav blocks.
                out.write(AUDIO, 0, 20000);
                out.flush();
                if (path.equals("/slow.wav")) {
                    // Waits up to 10 seconds; tearDown also counts down, so no handler stays
                    // blocked after a test ends.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 20000, AUDIO.length - 20000);
            } catch (Exception e) {
                // the client stopped reading
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Each short name gets the package prefix P, the full form in which these actions are
        // broadcast.
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                                           "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                                           "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                                           "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"}) {
            filter.addAction(P + action);
        }
        // Without the category in the filter, any broadcast carrying CATEGORY_DEFAULT would not
        // match, since every category on an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        service = Robolectric.setupService(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Releases any blocked /slow.wav handler first, then stops the server with no delay.
        release.countDown();
        server.stop(0);
    }

    /**
     * Filters the recorded broadcasts by full action name, keeping arrival order.
     */
    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Pops the next service start recorded by the shadow application and checks that it targets
     * the expected class.
     */
    private Intent started(Class<? extends Service> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle(ServiceController<? extends Service> controller) {
        // Drains the IntentService's own worker looper, read by reflection from its mServiceLooper
        // field, then the main looper, where the receiver gets the broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the IntentService the cache service started last, to the end of its work. */
    private void runStarted(Class<? extends Service> type) {
        Intent intent = started(type);
        // Builds a fresh controller for the started intent, creates it and delivers the intent as
        // start id 1, then idles until the work and its broadcasts are done.
        idle(Robolectric.buildService(type, intent).create().startCommand(0, 1));
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each time so
        // broadcasts from real threads are delivered, then fails if the condition still does not
        // hold.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void downloadFetchesToCacheFolderThenAnswersAlreadyInCache() throws Exception {
        String uri = base + "/episode.wav";
        // download returns true once the request is accepted, and the entry stays QUEUED until the
        // downloader runs.
        assertTrue(service.download(uri, false, true));
        assertEquals(CacheState.QUEUED, service.getStatus(uri));
        runStarted(FileDownloader.class);

        List<Intent> progress = received("FileDownloader.broadcast.PROGRESS");
        // The final PROGRESS broadcast must report all 100000 of the 100000 bytes.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(AUDIO.length, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // A second request for a cached URI answers ALREADY_IN_CACHE on the main looper and starts
        // no downloader.
        assertTrue(service.download(uri, false, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerAndMissingFileEndInError() {
        // A wrong content type and a 404 must both end as ERROR with no partial file left behind.
        for (String name : new String[] {"/page.wav", "/missing.wav"}) {
            String uri = base + name;
            service.download(uri, false, false);
            runStarted(FileDownloader.class);
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        List<Intent> errors = received("AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        assertEquals(base + "/page.wav", errors.get(0).getStringExtra(P + "extra.FROM_URI"));
        // Only the content-type failure has its message checked.
        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelDownloadEndsInCancelled() throws Exception {
        final String uri = base + "/slow.wav";
        service.download(uri, false, false);
        // Kept as a controller rather than run through runStarted, so the test can hand it the
        // cancel intent and idle it later.
        ServiceController<FileDownloader> downloader =
            Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        waitFor(() -> !received("FileDownloader.broadcast.PROGRESS").isEmpty());
        assertEquals(CacheState.DOWNLOADING, service.getStatus(uri));

        service.cancelDownload(uri);
        // cancelDownload started FileDownloader again; that second intent is delivered to the same
        // running service as start id 2.
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        // Lets the blocked server handler send the rest, so the transfer can end.
        release.countDown();
        waitFor(() -> received("FileDownloader.broadcast.CANCELLED").size() == 2);
        // The queued cancel intent is handled too, and must not turn the entry into an error.
        idle(downloader);

        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteFileRemovesDownloadAndBroadcastsDeleted() throws Exception {
        String uri = base + "/episode.wav";
        service.download(uri, false, false);
        runStarted(FileDownloader.class);
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // DELETED may arrive later, hence the polling; afterwards the entry is still known but
        // reads READY, not NONE.
        assertTrue(service.deleteFile(uri));
        waitFor(() -> !received("AudioCache.broadcast.DELETED").isEmpty());
        assertEquals(uri, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void savedCacheLoadsBackWithProgressAndStates() {
        String uri = base + "/episode.wav";
        service.download(uri, false, false);
        runStarted(FileDownloader.class);
        // Set after the download so the saved file must carry this progress and PAUSED, not just
        // the DOWNLOADED state.
        service.setProgressStatus(uri, 4200, CacheState.PAUSED);
        service.saveCache("test_cache.dat");
        runStarted(AudioCacheSaver.class);
        assertEquals("test_cache.dat", received("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));

        // A separate service instance loads the saved file, and its progress, state and path must
        // match those of the one that saved it.
        AudioCacheService next = Robolectric.setupService(AudioCacheService.class);
        next.switchCache("test_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("test_cache.dat", received("AudioCache.broadcast.LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals(4200, next.getProgress(uri));
        assertEquals(CacheState.PAUSED, next.getStatus(uri));
        assertTrue(next.isCached(uri));
        assertEquals(service.getFilePath(uri), next.getFilePath(uri));
    }

    @Test
    public void missingCacheFileReportsErrorAndKeepsTheCacheInUse() {
        // Progress set before the failed switch must survive: a missing file gives one ERROR, no
        // LOADED, and the old entries stay in use.
        service.setProgress("episode", 1500);
        service.switchCache("absent_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals(1, received("AudioCache.broadcast.ERROR").size());
        assertTrue(received("AudioCache.broadcast.LOADED").isEmpty());
        assertEquals(1500, service.getProgress("episode"));
    }

    @Test
    public void withoutNetworkNothingIsQueued() {
        // With no active network, download refuses at once: it returns false, leaves the entry at
        // NONE and starts no service.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String uri = base + "/episode.wav";
        assertFalse(service.download(uri, false, false));
        assertEquals(CacheState.NONE, service.getStatus(uri));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
