/*
 * Drives both screen classes under Robolectric against a local HTTP server and checks several
 * behaviours: playing a tapped track, playing the first entry of a fetched remote list, the track
 * info dialog and its failure toast, downloading into the screen's own cache, and the volume,
 * track info and rating behaviour. Each check builds a screen with open(), finds a row with row()
 * and waits for results from worker threads with await(). The server is created before each test
 * and stopped after it, and url() reads its port, so the addresses it builds are valid only during
 * a test.
 */
package com.elrerex.juicewrld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the screens do, run on both screens where their callbacks differ. */
@RunWith(RobolectricTestRunner.class)
public class Audio552922Test {
    /**
     * Tests that loop over SCREENS run every check once per class, so a difference in either
     * screen's callbacks fails the same assertion.
     */
    static final List<Class<? extends Audio552922>> SCREENS = Arrays.asList(Audio552922.class, Audio552933.class);
    /**
     * A local resource track, played and read without the network; the metadata test registers
     * shadow metadata under this same URI.
     */
    static final String ONE = "android.resource://com.elrerex.juicewrld/raw/silence_one";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bound to port 0 so the system picks a free port; url() reads the chosen port back from the
     * running server.
     */
    private HttpServer server;

    /** Opens the screen as Android starts it, with a bound cache and a saved playlist of the tracks given. */
    static Audio552922 open(Class<? extends Audio552922> screen, AudioItem... tracks) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Called first because tests call open() again for each screen of the loop, so each screen
        // starts from the same Services state.
        Services.reset();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric hands this binder to any bindService for the component, so the activity
        // binds to this created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ActivityController<? extends Audio552922> controller = Robolectric.buildActivity(screen);
        // The playlist goes to the file named by the activity before setup() runs its lifecycle,
        // so it is already on disk; with no tracks no file is written.
        if (tracks.length > 0) {
            Playlist playlist = new Playlist("test", "Test");
            playlist.tracks.addAll(Arrays.asList(tracks));
            new Playlist.PlaylistLoader(playlist).write(app, controller.get().getPlaylistFilename());
        }
        // Clearing here means later reads of started services see only starts made during setup
        // and by the test's taps.
        shadowOf(app).clearStartedServices();
        Audio552922 activity = controller.setup().get();
        shadowOf(app).getNextStartedService(); // Robolectric records the bindService as a start too.
        // Runs the services queued during setup before the screen is handed back, so a test starts
        // with nothing pending.
        Services.runStarted();
        return activity;
    }

    /**
     * Scrolls first because a RecyclerView only binds holders near the visible area; without the
     * scroll and the idle that lets layout run, findViewHolderForAdapterPosition could return null
     * and the itemView access would throw.
     */
    static View row(Audio552922 activity, int position) {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        tracks.scrollToPosition(position);
        Services.idle();
        return tracks.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Polls up to 500 times, 10 ms apart, so about five seconds at most, idling between checks so
     * that main-handler posts from worker threads such as PlaylistCallbacks and TrackInfo are
     * delivered; the final assert fails if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Services.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Answers /list.m3u with a header comment, a blank line and two entry URLs, /empty.pls with a
     * PLS that has no FileN= line, /a.wav with four bytes, and any other path with 404 and no
     * body.
     */
    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // PlaylistCallbacks.parse skips "#EXTM3U" and the blank line, so the first entry is
            // url("/a.wav"); the PLS yields an empty list, which is reported as ERROR_NO_ENTRIES.
            String body = path.equals("/list.m3u") ? "#EXTM3U\n\n" + url("/a.wav") + "\n" + url("/b.wav")
                    : path.equals("/empty.pls") ? "[playlist]\nNumberOfEntries=0\n" : path.equals("/a.wav") ? "RIFF" : null;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "audio/x-mpegurl");
            // A length of -1 tells HttpServer no body follows; body.length() matches the byte
            // count only because every body here is ASCII.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            if (body != null) {
                exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Asserts the next recorded start is a play request; with no start recorded, intent is null
     * and getAction throws, failing the test.
     */
    private Intent nextPlay() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, intent.getAction());
        return intent;
    }

    @Test
    public void playsTappedTrackAndFirstEntryOfRemoteList() throws Exception {
        for (Class<? extends Audio552922> screen : SCREENS) {
            Audio552922 activity = open(screen, new AudioItem(ONE, "Plain", "", "audio"),
                    new AudioItem(url("/list.m3u"), "List", "", "m3u"),
                    new AudioItem(url("/gone.m3u"), "Gone", "", "m3u"),
                    new AudioItem(url("/empty.pls"), "Empty", "", "pls"));
            // An "audio" row is played directly, with its own location and title in the intent.
            row(activity, 0).performClick();
            Intent play = nextPlay();
            assertEquals(ONE, play.getStringExtra(AudioService.EXTRA_LOCATION));
            assertEquals("Plain", play.getStringExtra(AudioService.EXTRA_TITLE));

            row(activity, 1).performClick();
            // The list is fetched on a worker thread, so the play start only appears once await
            // has idled the main looper after the post.
            await(() -> shadowOf(app).peekNextStartedService() != null);
            assertEquals(url("/a.wav"), nextPlay().getStringExtra(AudioService.EXTRA_LOCATION));

            // A list that can't be fetched (-1) and one without entries (-3) both record their type.
            row(activity, 2).performClick();
            // /gone.m3u gets a 404, so openStream throws, the list stays null and
            // ERROR_NOT_FETCHED reports "m3u".
            await(() -> "m3u".equals(activity.failedListType));
            row(activity, 3).performClick();
            // Waiting for a different type, "pls", is what separates this failure from the
            // previous one.
            await(() -> "pls".equals(activity.failedListType));
            // Neither failed list started a service.
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void showsTrackInfoReadOrBlankForStreamOrToastOnFailure() throws Exception {
        String two = "android.resource://com.elrerex.juicewrld/raw/silence_two";
        // Keyed by the same DataSource that setDataSource(Context, Uri) builds for ONE; album is
        // not registered, so it comes back null and TrackInfo turns it into "".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(ONE)),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(ONE)),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Hip hop");
        // An IllegalArgumentException is a RuntimeException, so TrackInfo.read posts onFailure,
        // which shows the toast checked below.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.parse(two)),
                new IllegalArgumentException());
        for (Class<? extends Audio552922> screen : SCREENS) {
            Audio552922 activity = open(screen, new AudioItem(ONE, "One", "First", "audio"),
                    new AudioItem("http://127.0.0.1:1/live", "Live", "Radio", "stream"),
                    new AudioItem(two, "Two", "Second", "audio"));
            row(activity, 0).findViewById(R.id.info).performClick();
            // The progress dialog is shown while the metadata is read on a worker thread; the
            // alert that replaces it is read only after trackInfoReady.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            await(() -> activity.trackInfoReady);
            String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
            // Artist and genre come from the shadow metadata, album is blank, and the row's
            // description "First" ends the message.
            assertEquals("Artist: Some Artist\nAlbum: \nGenre: Hip hop\nComment: \nFirst", info);

            // A stream is not read: its blank info is ready at once.
            row(activity, 1).findViewById(R.id.info).performClick();
            // Checked with no await, because for a stream the values are set during the click.
            assertEquals("", activity.trackInfoArtist);
            assertEquals("Radio", activity.trackInfoDescription);

            // Counting before the click makes the await wait for a new toast rather than one shown
            // for the previous screen of the loop.
            int toasts = ShadowToast.shownToastCount();
            row(activity, 2).findViewById(R.id.info).performClick();
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadsIntoOwnCacheAndPlaysCachedFile() throws Exception {
        for (Class<? extends Audio552922> screen : SCREENS) {
            String url = url("/a.wav");
            Audio552922 activity = open(screen, new AudioItem(url, "Song", "", "audio"),
                    new AudioItem(ONE, "Other", "", "audio"));
            row(activity, 0).findViewById(R.id.download).performClick();
            // Runs the download that the button queued, so the file is in the cache before the row
            // is tapped.
            Services.runStarted();
            // Looked up by this screen's getCacheFilename, so each screen's download is recorded
            // in its own cache map.
            assertTrue(AudioCacheService.getCacheMap(activity.getCacheFilename()).isDownloaded(url));
            row(activity, 0).performClick();
            String location = nextPlay().getStringExtra(AudioService.EXTRA_LOCATION);
            // Once downloaded, a tap plays the cached file's path instead of the remote URL.
            assertEquals(activity.cache.getFilePath(url), location);
            assertTrue(new File(location).exists());
        }
    }

    @Test
    public void showsVolumeSendsTrackInfoAndOffersRatingOnce() throws Exception {
        Audio552922 activity = open(Audio552922.class, new AudioItem("http://127.0.0.1:1/live", "Live", "Radio", "stream"),
                new AudioItem(ONE, "One", "First", "audio"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A volume of 7 gives the expected label, formatted from 7 and the stream's maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        row(activity, 0).findViewById(R.id.info).performClick();
        // The info button is pressed twice, and the check at the end counts exactly one rating
        // dialog among every dialog shown.
        row(activity, 0).findViewById(R.id.info).performClick();
        assertEquals(app.getString(R.string.volume, 7, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                ((TextView) activity.findViewById(R.id.volume)).getText().toString());
        // The stream row's info goes to AudioService as a track info request carrying the row's
        // title, with text ending in its description.
        Intent trackInfo = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_TRACK_INFO, trackInfo.getAction());
        assertEquals("Live", trackInfo.getStringExtra(AudioService.EXTRA_TITLE));
        assertTrue(trackInfo.getStringExtra(AudioService.EXTRA_TEXT).endsWith("Radio"));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && app.getString(R.string.rate_app).equals(shadowOf((AlertDialog) d).getMessage().toString())).count());
    }
}
