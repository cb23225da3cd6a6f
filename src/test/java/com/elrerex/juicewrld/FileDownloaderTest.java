/*
 * Tests the download service and its transfer helper against a small HTTP server on a loopback
 * port, started fresh in setUp and stopped in tearDown. serve() installs one handler that picks
 * the response from the request path's prefix and stores the Accept header in a static field.
 * Download requests are intents run through Services.start and Services.finish, so the worker's
 * broadcasts have reached the list returned by listen before the assertions read it. The static
 * latches let a test hold a "/slow" request open until it releases it.
 */
package com.elrerex.juicewrld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of the action names the service broadcasts and accepts; tests append e.g.
     * "FileDownloader.broadcast.ERROR" to it.
     */
    static final String P = "com.example.juicewrld.";
    /**
     * Ten bytes served for every path except /big and /missing; downloaded files are compared
     * against it.
     */
    static final String BODY = "0123456789";
    /** "/slow" requests count down entered, then wait for release. */
    static CountDownLatch entered, release;
    /**
     * Overwritten by each request the handler sees; null when the request carried no Accept
     * header.
     */
    static String accept;

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so download targets never
     * carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * Server URL ending in "/", rebuilt per test because each server gets a new port.
     */
    private String base;

    /** Serves BODY as audio, "/page" as a web page, "/missing" as 404 and "/big" as 100000 bytes. */
    static HttpServer serve() throws IOException {
        // New latches per server, so a latch counted down in an earlier test cannot let a later
        // /slow request through at once.
        entered = new CountDownLatch(1);
        release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, read back later by url(); backlog 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // A /slow request signals that it has arrived, then waits at most 5 s for release; on
            // timeout it goes on and serves the body anyway.
            if (path.startsWith("/slow")) {
                entered.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The handler may throw only IOException, so the interruption is wrapped.
                    throw new IOException(e);
                }
            }
            // /big gets 100000 zero bytes; every other path gets BODY's 10 bytes.
            byte[] body = path.startsWith("/big") ? new byte[100000] : BODY.getBytes();
            // Only /page is labelled text/html, the type download() marks as unacceptable;
            // everything else is audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean missing = path.startsWith("/missing");
            // For 404 the length -1 says no body follows; otherwise the exact length is sent,
            // which the transfer reports as its total.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(missing ? new byte[0] : body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Collects the local broadcasts of these actions. */
    static List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches an intent only if it holds every category the intent names, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> got = new ArrayList<>();
        // Services.reset in the next setUp replaces the broadcast manager instance, so this
        // receiver does not carry over into later tests.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** Runs the main thread's work until the condition holds, for at most about 5 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; the condition is checked before each sleep, so
        // one already true returns at once, and each round runs the main thread's posted work.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Services.idle();
        }
        // Checked again so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Before
    public void setUp() throws IOException {
        // Reset before serving, so receivers from earlier tests cannot see this test's broadcasts.
        Services.reset();
        server = serve();
        base = url(server, "");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A null path leaves the source extra null instead of prefixing it with base; the service
     * answers that with "Invalid parameters".
     */
    private void download(String path, String to, boolean overwrite) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, path == null ? null : base + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to);
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, overwrite);
        // Rejecting text/html is what turns the "/page" download into an ERROR.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        // finish waits for the worker and then runs the main thread, so the result broadcast is in
        // the listen list when this returns.
        Services.finish(Services.start(intent));
    }

    /**
     * Seven downloads give seven broadcasts in order: a file target, a directory target named from
     * the URL's last segment, a non-overwriting download that still reports DOWNLOADED but keeps
     * "old", then a rejected type, a 404, a null URL and a null target.
     */
    @Test
    public void downloadsToFileAndDirectoryAndReportsErrors() throws IOException {
        List<Intent> got = listen(P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.ERROR");
        String dir = tmp.getRoot().getPath();
        String toFile = dir + "/x.mp3";
        download("a.mp3", toFile, true);
        download("a.mp3", dir, true);
        Files.write(new File(toFile).toPath(), "old".getBytes());
        download("a.mp3", toFile, false);
        download("page", toFile, true);
        download("missing.mp3", toFile, true);
        download(null, toFile, true);
        download("a.mp3", null, true);

        List<String> results = new ArrayList<>();
        for (Intent intent : got) {
            // Keeps the action's last segment plus the target path, e.g. an ERROR for a null
            // target becomes "ERROR null".
            results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        }
        assertEquals(Arrays.asList("DOWNLOADED " + toFile, "DOWNLOADED " + dir + "/a.mp3", "DOWNLOADED " + toFile,
                "ERROR " + toFile, "ERROR " + toFile, "ERROR " + toFile, "ERROR null"), results);
        assertEquals("old", read(toFile));
        assertEquals(BODY, read(dir + "/a.mp3"));
        // Entries 5 and 6 are the null URL and the null target.
        assertEquals("Invalid parameters", got.get(5).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals("Invalid parameters", got.get(6).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelsAreActedOnAtOnceAndNeverHandledAsDownloads() {
        List<Intent> got = listen(P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR");
        download("a.mp3", tmp.getRoot().getPath(), true);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        // One for another URL is ignored; one with no extras cancels the current download.
        Services.finish(Services.start(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, base + "b.mp3")));
        Services.finish(Services.start(cancel));

        // Exactly one broadcast: the cancel naming b.mp3 sends nothing, neither cancel yields an
        // ERROR, and the one CANCELLED names a.mp3's URL.
        assertEquals(1, got.size());
        assertEquals(P + "FileDownloader.broadcast.CANCELLED", got.get(0).getAction());
        assertEquals(base + "a.mp3", got.get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void transferReportsEachChunkAndStopsOnRequest() throws IOException {
        List<Long> progress = new ArrayList<>();
        // One-element array so the anonymous callback reads a flag the test flips between runs.
        boolean[] stop = {false};
        FileTransfer.ProgressCallback callback = new FileTransfer.ProgressCallback() {
            public int getChunkSize() {
                // With 100000 bytes and 30000 per chunk, reports come at about 30000, 60000, 90000
                // and 100000.
                return 30000;
            }

            public void setTotalBytes(long bytes) {
                progress.add(bytes);
            }

            public boolean onProgress(long bytes) {
                progress.add(bytes);
                return stop[0];
            }
        };
        File file = new File(tmp.getRoot(), "big");
        FileTransfer.downloadFile(base + "big", file, null, null, callback);
        // Entry 0 is the total passed to setTotalBytes from the response length.
        assertEquals(100000L, (long) progress.get(0));
        assertEquals(100000L, (long) progress.get(progress.size() - 1));
        // Starts at 2 because entry 0 is the total and entry 1 the first report; e.g. [100000,
        // 30000, 60000, 90000, 100000] checks the steps 30000 and 30000 but not the last, shorter
        // step of 10000.
        for (int i = 2; i < progress.size() - 1; i++) {
            assertTrue(progress.get(i) - progress.get(i - 1) >= 30000);
        }
        // The total plus at least three progress reports.
        assertTrue(progress.size() >= 4);
        assertEquals(100000, file.length());

        progress.clear();
        // onProgress now returns true after the first chunk, so only the total and one report
        // arrive and the file left by the first run is gone.
        stop[0] = true;
        FileTransfer.downloadFile(base + "big", file, null, null, callback);
        assertEquals(2, progress.size());
        assertFalse(file.exists());
    }
}
