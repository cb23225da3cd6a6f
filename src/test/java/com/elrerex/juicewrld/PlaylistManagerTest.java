/*
 * Runs the same request scenarios against two playlist manager classes, each given with the name
 * of its status reader and the prefix of its string-array resources. All manager methods are
 * static and reached by reflection through call(), so the test depends only on names the two
 * classes share. Intents run through Services as started services; the receiver from setUp records
 * the last segment of each broadcast action, so run() returns the stored status and the broadcasts
 * as one string. blocked() parks the worker on a lock it takes, so a test can act or read status
 * midway through a load, save or expansion.
 */
package com.elrerex.juicewrld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Runs every request through each of the two playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra-name prefix, the same for both managers.
     */
    private static final String EXTRA = "com.example.juicewrld.PlaylistManager.extra.";

    /** Manager class, its status reader and its string arrays' prefix. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static Collection<Object[]> managers() {
        // The third column names each run in the report and builds resource names such as
        // "audio552922_titles".
        return Arrays.asList(new Object[][] {
            {Audio552922_PlaylistManager.class, "getStatus", "audio552922"},
            {Audio552933_PlaylistManager.class, "readStatus", "audio552933"},
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes in arrival order, cleared by run() and blocked().
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final Class<?> manager;
    private final String statusReader;
    private final String arrays;

    public PlaylistManagerTest(Class<?> manager, String statusReader, String arrays) {
        this.manager = manager;
        this.statusReader = statusReader;
        this.arrays = arrays;
    }

    @Before
    public void setUp() throws Exception {
        // Reset before registering, so the receiver sits on a fresh broadcast manager.
        Services.reset();
        // The cast passes an argument array holding one null; a bare null would be taken as the
        // array itself.
        call("setCurrentPlaylist", (Object) null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Actions come from the manager's own prefix, so each run listens only to its own
            // manager.
            filter.addAction(call("getActionPrefix") + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removes everything up to the last dot, e.g. ".broadcast.PLAYLIST_LOADED" becomes
                // "PLAYLIST_LOADED".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    private Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with that name, so overloads are not told apart;
        // invoking with a null receiver needs the method to be static.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action, String filename) throws Exception {
        return new Intent(call("getActionPrefix") + "action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename) throws Exception {
        // Goes through the manager's own intent factory rather than intent().
        return (Intent) call("createLoadIntent", app, filename);
    }

    private Intent expand(String filename) throws Exception {
        // Saving after expanding is asked for only with a filename; expand(null) expands without
        // saving.
        Intent intent = intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // TRACK_TYPES, for example, gets the id of "<prefix>_track_types".
            intent.putExtra(EXTRA + array + "_RES_ID", array(array.toLowerCase()));
        }
        return intent;
    }

    private int array(String name) {
        // getIdentifier gives 0 when no such array exists.
        return app.getResources().getIdentifier(arrays + "_" + name, "array", app.getPackageName());
    }

    /** Runs the intents as Android would and returns the status and the broadcasts sent. */
    private String run(Intent... intents) throws Exception {
        // Cleared first so the result holds only these intents' broadcasts.
        broadcasts.clear();
        for (Intent intent : intents) {
            Services.finish(Services.start(intent));
        }
        return status();
    }

    private String status() throws Exception {
        // E.g. "FRESH [PLAYLIST_LOADED]": the status's string form followed by the list.
        return call(statusReader, app) + " " + broadcasts;
    }

    /** The status and the three is... helpers as 0/1. */
    private String flags() throws Exception {
        String flags = call(statusReader, app) + " ";
        for (String helper : new String[] {"isExpanding", "isLoadingOrExpanding", "isSavingOrExpanding"}) {
            // Each helper adds one digit, so a save in progress reads "SAVING 001".
            flags += (Boolean) call(helper, app) ? 1 : 0;
        }
        return flags;
    }

    private void setCurrent(String... files) throws Exception {
        // Titles are "t" plus the file name, so file "b" has title "tb".
        Playlist playlist = new Playlist("id", "Title");
        for (String file : files) {
            playlist.tracks.add(new AudioItem(file, "t" + file, "d", AudioItem.TYPE_AUDIO));
        }
        call("setCurrentPlaylist", playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    /**
     * Starts work while holding a lock that the worker thread takes midway, runs whileBlocked
     * once the worker waits for it, then lets the work finish.
     */
    private void blocked(Object lock, Intent work, Step whileBlocked) throws Exception {
        IntentService service;
        broadcasts.clear();
        // The lock is held before the service starts, so the worker blocks as soon as it reaches
        // code that synchronizes on it.
        synchronized (lock) {
            service = Services.start(work);
            // The IntentService's worker thread, found through its looper field.
            long worker = ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread().getId();
            // Polls for about 5 s until the worker's lock info, in the form class@hexhash, names
            // this lock; a worker not blocked gives "null" and never matches.
            for (int i = 0; !String.valueOf(ManagementFactory.getThreadMXBean().getThreadInfo(worker)
                    .getLockInfo()).endsWith("@" + Integer.toHexString(System.identityHashCode(lock))); i++) {
                assertTrue(i < 5000);
                Thread.sleep(1);
            }
            // Runs while the worker is parked, so status reads see mid-work state.
            whileBlocked.run();
        }
        // Only after the lock is released can the worker go on and finish.
        Services.finish(service);
    }

    private interface Step {
        void run() throws Exception;
    }

    /** The worker takes this lock in openFileInput and openFileOutput. */
    private Object filesLock() {
        // Private field of the base context, read by reflection; the name must match the
        // platform's code.
        return ReflectionHelpers.getField(app.getBaseContext(), "mFilesDirLock");
    }

    @Test
    public void loadsSavedPlaylistUnlessStaleMissingOrBroken() throws Exception {
        setCurrent("a", "b");
        run(intent("SAVE", "p"));
        // Cleared so the load must fill the current playlist from the file.
        call("setCurrentPlaylist", (Object) null);
        assertEquals("FRESH [PLAYLIST_LOADED]", run(load("p")));
        assertEquals("tb", current().tracks.get(1).title);
        // The file was just written, so it is well within a 60000 ms limit.
        assertEquals("FRESH [PLAYLIST_LOADED]",
                run(intent("LOAD", "p").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        // 5 ms ensures the file is older than the 1 ms limit below.
        Thread.sleep(5);
        assertEquals("STALE [PLAYLIST_NOT_LOADED]",
                run(intent("LOAD", "p").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED]", run(load("none")));
        // Nine zero bytes make a file that exists but is no readable playlist; an empty filename
        // instead yields ERROR.
        Files.write(app.getFileStreamPath("bad").toPath(), new byte[9]);
        assertEquals("ERROR_LOADING [PLAYLIST_NOT_LOADED]", run(load("bad")));
        assertEquals("ERROR_LOADING [ERROR]", run(load("")));
    }

    @Test
    public void expandsCurrentPlaylistFromArraysAndSavesIt() throws Exception {
        // No current playlist yet, so expansion fails.
        assertEquals("ERROR_EXPANDING [ERROR]", run(expand("x")));
        // An empty playlist with id "id" and title "Title"; expansion fills its tracks from the
        // arrays.
        setCurrent();
        assertEquals("SAVED [PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand("x")));
        Playlist expanded = current();
        assertEquals("Title", expanded.title);
        // The expanded playlist is the same object that AudioService's static map holds under its
        // id.
        assertSame(expanded, ReflectionHelpers.<Map<String, Playlist>>getStaticField(AudioService.class, "playlists").get("id"));
        String title = app.getResources().getStringArray(array("titles"))[1];
        assertEquals(title, expanded.tracks.get(1).title);
        assertEquals("FRESH [PLAYLIST_LOADED]", run(load("x")));
        // The arrays used here give two tracks, and loading the saved "x" restores both.
        assertEquals(2, current().tracks.size());
        assertEquals(title, current().tracks.get(1).title);
    }

    @Test
    public void savesCurrentPlaylistOnlyWithPlaylistAndFilename() throws Exception {
        // Fails with no current playlist, and below with an empty filename even when one exists.
        assertEquals("ERROR_SAVING [ERROR]", run(intent("SAVE", "s")));
        setCurrent("a");
        assertEquals("ERROR_SAVING [ERROR]", run(intent("SAVE", "")));
        assertEquals("SAVED [PLAYLIST_SAVED]", run(intent("SAVE", "s")));
        assertTrue(app.getFileStreamPath("s").length() > 0);
    }

    @Test
    public void cancelStopsLoadOrExpansionUnderWay() throws Exception {
        setCurrent("a", "b");
        run(intent("SAVE", "c"));
        Intent cancel = intent("CANCEL", null);
        // Loading reads through openFileInput, so holding the files lock parks the loader and the
        // cancel arrives midway; start alone delivers the cancel without waiting on the worker.
        blocked(filesLock(), load("c"), () -> Services.start(cancel));
        assertEquals("CANCELLED_LOADING [ERROR]", status());
        // The cancelled instance has stopped itself; Android gives the next intent a new one.
        setUp();
        // setUp has just reset Services, cleared the current playlist and registered a new
        // receiver, so the playlist is set again.
        setCurrent("a", "b");
        // Expansion reads its arrays through the AssetManager, whose monitor parks it here.
        blocked(app.getAssets(), expand(null), () -> Services.start(cancel));
        assertEquals("CANCELLED_EXPANDING [ERROR]", status());
        // The cancelled expansion leaves the two existing tracks untouched.
        assertEquals(2, current().tracks.size());
    }

    @Test
    public void statusHelpersReportStoredStatus() throws Exception {
        // Nothing has run yet, so no helper is true.
        assertEquals("UNKNOWN 000", flags());
        setCurrent("a");
        blocked(filesLock(), intent("SAVE", "f"), () -> assertEquals("SAVING 001", flags()));
        blocked(filesLock(), load("f"), () -> assertEquals("LOADING 010", flags()));
        // Expanding sets all three helpers; expand(null) saves nothing, so the status ends as
        // EXPANDED.
        blocked(app.getAssets(), expand(null), () -> assertEquals("EXPANDING 111", flags()));
        assertEquals("EXPANDED 000", flags());
    }
}
