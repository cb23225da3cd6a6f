/*
 * Exercises AudioCacheService and the pieces it starts: AudioCacheLoader, AudioCacheUpdater,
 * FileDownloader and AudioCacheMap. It uses FileDownloaderTest's HTTP server, which records the
 * Accept header and holds the slow path on a latch, and observes local broadcasts through
 * FileDownloaderTest.listen. Requests are intents whose action is P plus "AudioCache.action." plus
 * a name, run through Services.start and then runStarted or idle. Each test begins from
 * Services.reset() and a service started with START. tearDown counts down
 * FileDownloaderTest.release before stopping the server, so a request still waiting on that latch
 * can finish.
 */
package com.elrerex.juicewrld;

import static com.elrerex.juicewrld.FileDownloaderTest.BODY;
import static com.elrerex.juicewrld.FileDownloaderTest.P;
import static com.elrerex.juicewrld.FileDownloaderTest.await;
import static com.elrerex.juicewrld.FileDownloaderTest.listen;
import static com.elrerex.juicewrld.FileDownloaderTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra key carrying the URL that the DOWNLOAD and DELETE actions and the broadcasts refer to.
     */
    private static final String URI = P + "extra.FROM_URI";
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Services.reset();
        server = FileDownloaderTest.serve();
        service = Services.start(action("START"));
    }

    @After
    public void tearDown() {
        FileDownloaderTest.release.countDown();
        server.stop(0);
    }

    /**
     * Builds the full action name, e.g. "DOWNLOAD" becomes P + "AudioCache.action.DOWNLOAD".
     */
    private Intent action(String name) {
        return new Intent(context, AudioCacheService.class).setAction(P + "AudioCache.action." + name);
    }

    private String url(String path) {
        return FileDownloaderTest.url(server, path);
    }

    /** Downloads into the cache as Android runs it, and returns the cached file's path. */
    private String download(String url) {
        Services.start(action("DOWNLOAD").putExtra(URI, url));
        Services.runStarted();
        // The path is read from the service after the run, so it is the one the cache assigned,
        // not one built by the test.
        return service.getFilePath(url);
    }

    /**
     * Keeps the text after the last dot, e.g. P + "AudioCache.broadcast.DOWNLOADED" becomes
     * "DOWNLOADED", so lists can be compared by short names.
     */
    private static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void downloadsIntoCache() throws Exception {
        List<Intent> got = listen(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        List<String> statuses = new ArrayList<>();
        Notification[] shown = new Notification[1];
        // One receiver takes both kinds of broadcast: one with a STATUS extra adds that status,
        // and any other takes the current download notification, so shown ends with the
        // notification after the last progress broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.hasExtra(P + "extra.STATUS")) {
                    statuses.add(intent.getStringExtra(P + "extra.STATUS"));
                } else {
                    shown[0] = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
                }
            }
        }, new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE") {{
            addAction(P + "FileDownloader.broadcast.PROGRESS");
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        String url = url("a.mp3");

        String path = download(url);
        assertEquals(BODY, read(path));
        // The Accept header the download request sent, as recorded by the server.
        assertEquals("audio/*", FileDownloaderTest.accept);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // Progress equal to its maximum means the last notification seen showed the download
        // complete.
        assertEquals(10, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(10, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Reached through its binder as a client would be: a URL already cached is still accepted,
        // an empty one is refused.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertTrue(bound.queueDownload(url));
        assertFalse(bound.queueDownload(""));
        Services.runStarted();
        // The second request broadcasts ALREADY_IN_CACHE rather than downloading again, and
        // carries the path of the first download.
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), actions(got));
        assertEquals(path, got.get(1).getStringExtra(P + "extra.TO_PATH"));
        // Neither request left a download running, so the notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsDownload() throws Exception {
        List<Intent> got = listen(P + "FileDownloader.broadcast.CANCELLED");
        String url = url("slow.mp3");
        Services.start(action("DOWNLOAD").putExtra(URI, url));
        // Idling lets the service start the FileDownloader; the test then starts that intent
        // itself, so it holds the downloader instance it finishes later.
        Services.idle();
        FileDownloader downloader = Services.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Waits until the server is inside the slow request, so the cancel reaches a download that
        // is running.
        assertTrue(FileDownloaderTest.entered.await(5, TimeUnit.SECONDS));
        service.cancelDownload(url);
        // Not finished here: the worker is still waiting for the server.
        Services.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Services.idle();
        // Exactly one CANCELLED broadcast, and the cache entry is marked CANCELLED while the
        // worker is still blocked.
        assertEquals(1, got.size());
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);

        // Releasing the latch lets the worker return; after finishing it, no file is left at the
        // cached path.
        FileDownloaderTest.release.countDown();
        Services.finish(downloader);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String url = url("a.mp3");
        String path = download(url);
        List<Intent> got = listen(P + "AudioCache.broadcast.DELETED");
        Services.start(action("DELETE").putExtra(URI, url));
        // DELETE completes asynchronously, so the checks wait for its broadcast; a second
        // deleteCached then finds nothing and returns false.
        await(() -> !got.isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        assertFalse(service.deleteCached(url));
    }

    @Test
    public void selectsSavesAndLoadsCacheFile() throws Exception {
        List<Intent> got = listen(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", P + "AudioCache.broadcast.SAVED");
        service.setStatus("before", CacheItem.Status.READY);
        service.selectCache("t5");
        Services.runStarted();
        // The first selection keeps what was known before it.
        assertTrue(service.hasItem("before"));
        service.setKeep("k", true);
        service.setStatus("k", CacheItem.Status.DOWNLOADED);
        // With ONLY_IF_CHANGED, the first save starts one run because "k" changed, and the second
        // starts none because nothing changed since.
        Intent save = action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        Services.start(save);
        assertEquals(1, Services.runStarted());
        Services.start(save);
        assertEquals(0, Services.runStarted());
        // The first selection of "t5" finds no file, then the save writes it.
        assertEquals(Arrays.asList("FILE_NOT_FOUND", "SAVED"), actions(got));

        // A new instance, after this one is gone, finds the file.
        service.onDestroy();
        Services.reset();
        // With the map held under "t5" set to null, the isDownloaded check below can only pass
        // through the file saved above.
        AudioCacheService.putCacheMap("t5", null);
        List<Intent> loaded = listen(P + "AudioCache.broadcast.LOADED");
        service = Services.start(action("START"));
        service.selectCache("t5");
        Services.runStarted();
        assertTrue(service.isDownloaded("k"));
        Services.start(action("LOAD_CACHE"));
        Services.runStarted();
        // Two LOADED broadcasts: one from selectCache and one from the explicit LOAD_CACHE.
        assertEquals(2, loaded.size());
    }

    /** A loader that is stopped, as a cancel stops it, while it reads the file. */
    public static class StoppedWhileLoading extends AudioCacheLoader {
        @Override
        public File getFileStreamPath(String name) {
            onDestroy();
            return super.getFileStreamPath(name);
        }
    }

    @Test
    public void loaderAndUpdaterAnswerCancelAndRequestWithoutExtras() throws Exception {
        List<Intent> got = listen(P + "AudioCacheLoader.broadcast.CANCELLED", P + "AudioCacheLoader.broadcast.ERROR",
                P + "AudioCacheUpdater.broadcast.ERROR");
        // An empty map is saved so that "t4" exists and the load reaches the file read.
        new AudioCacheMap(10, null).save(context, "t4", new CancelTokenImpl());
        Intent load = new Intent(context, StoppedWhileLoading.class).putExtra(P + "extra.FILENAME", "t4");
        // Run synchronously through onHandleIntent, giving CANCELLED; the two requests below carry
        // no extras and each give ERROR, in that order.
        Robolectric.buildService(StoppedWhileLoading.class, load).create().get().onHandleIntent(load);
        Services.finish(Services.start(new Intent(context, AudioCacheLoader.class)));
        Services.finish(Services.start(new Intent(context, AudioCacheUpdater.class)));

        assertEquals(Arrays.asList("CANCELLED", "ERROR", "ERROR"), actions(got));
    }

    @Test
    public void mergesOldCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("k", true);
        // The old file records "k" as downloaded, which the merge must bring into the selected
        // "t6" map.
        old.save(context, "t6old", new CancelTokenImpl());
        service.selectCache("t6");
        Services.runStarted();

        service.startMergeAndDelete("t6old");
        Services.runStarted();
        assertTrue(service.isDownloaded("k"));
        // The old file is deleted asynchronously, so the test waits for it; merging it again then
        // starts nothing.
        await(() -> !context.getFileStreamPath("t6old").exists());
        service.startMergeAndDelete("t6old");
        assertEquals(0, Services.runStarted());
    }

    @Test
    public void recordsDownloadInAnotherCacheFile() throws Exception {
        List<Intent> got = listen(P + "AudioCache.broadcast.DOWNLOADED");
        String url = url("a.mp3");
        service.selectCache("t7a");
        Services.runStarted();
        // Queued while "t7a" is selected and run only after "t7b" is selected, so the result must
        // go to the file of the cache that asked for it.
        Services.start(action("DOWNLOAD").putExtra(URI, url));
        service.selectCache("t7b");
        Services.runStarted();

        assertEquals(url, got.get(0).getStringExtra(URI));
        assertFalse(service.isDownloaded(url));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(context, "t7a", new CancelTokenImpl());
        assertTrue(saved.isDownloaded(url));
        assertEquals(BODY, read(saved.getPath(url)));
    }

    @Test
    public void dropsLeastRecentlyUsedEntryWithItsFile() throws Exception {
        String url = url("a.mp3");
        String path = download(url);
        List<Intent> got = listen(P + "AudioCache.broadcast.DELETED");
        // One downloaded entry plus defaultCacheSize new ones is one over capacity, so the oldest,
        // the downloaded URL, is dropped, its file deleted and DELETED broadcast.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("k" + i, CacheItem.Status.READY);
        }
        Services.idle();
        assertFalse(new File(path).exists());
        assertEquals(url, got.get(0).getStringExtra(URI));
        assertFalse(service.hasItem(url));
    }

    @Test
    public void mapKeepsRecentEntriesPathsUniqueAndLoadsUntilCancelled() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setPath("a", "/a");
        map.setPath("b", "/b");
        // Touching "a" makes "b" the least recent, so adding "c" to this two-entry map drops "b"
        // and keeps "a".
        map.getStatus("a");
        map.setPath("c", "/c");
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setPath("a", "/other");
        // On merge, the other map's path for "a" replaces this one.
        map.merge(other);
        assertEquals("/other", map.getPath("a"));

        new File(map.getDirectory()).mkdirs();
        String path = map.createPath(url("x.mp3"));
        assertTrue(new File(path).createNewFile());
        // With a file already at the first path, a second createPath for the same URL returns a
        // different path.
        assertNotEquals(path, map.createPath(url("x.mp3")));

        map.save(context, "t9", new CancelTokenImpl());
        CancelToken cancelled = new CancelTokenImpl();
        cancelled.cancel();
        AudioCacheMap loaded = new AudioCacheMap(2, null);
        // A token cancelled before the load leaves the map empty, while a missing file still
        // throws FileNotFoundException.
        loaded.load(context, "t9", cancelled);
        assertFalse(loaded.contains("a"));
        try {
            loaded.load(context, "none", cancelled);
            fail();
        } catch (FileNotFoundException expected) {
        }
        new File(path).delete();
    }
}
