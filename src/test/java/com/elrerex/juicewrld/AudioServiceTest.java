/*
 * Plays a two-track playlist through AudioService with Robolectric's shadow MediaPlayer. After
 * each request it checks which track plays and what the playing notification shows, or that the
 * service has stopped. start() sends an intent and idles the main looper, playing() reads the
 * private player field by reflection, and completeTrack() advances looper time past a track's
 * length so completion handling runs.
 */
package com.elrerex.juicewrld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private AudioService service;

    /**
     * The text extra is always "text", so "text" in the notification shows that the request's own
     * extras were used.
     */
    private void start(String action, String location, String title) {
        service = Services.start(new Intent(action, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_LOCATION, location)
                .putExtra(AudioService.EXTRA_TITLE, title)
                .putExtra(AudioService.EXTRA_TEXT, "text"));
        Services.idle();
    }

    /** Whether "/two" plays, and the playing notification's title and text; or "stopped". */
    private String playing() {
        // A null player means playback ended; the result then reports the number of active
        // notifications after "stopped ".
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        if (player == null) {
            assertTrue(shadowOf(service).isStoppedBySelf());
            return "stopped " + notifications.getActiveNotifications().length;
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_playing_notification);
        return shadowOf(player).getDataSource().equals(DataSource.toDataSource("/two")) + " "
                + notification.extras.get(Notification.EXTRA_TITLE) + " "
                + notification.extras.get(Notification.EXTRA_TEXT);
    }

    private void completeTrack() {
        // Each track is registered as 1000 ms long, so one second of looper time completes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void playsTrackThenNextOfPlaylistUntilStoppedOrAtEnd() {
        Services.reset();
        Playlist playlist = new Playlist("id", "Title");
        for (String track : new String[] {"/one", "/two"}) {
            playlist.tracks.add(new AudioItem(track, track.substring(1), "", AudioItem.TYPE_AUDIO));
            // MediaInfo of 1000 ms duration with no preparation delay, so the track plays at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The expanded playlist is given to the service before play, so a completed track can be
        // followed by the next one.
        AudioService.onPlaylistExpanded(playlist);
        start(AudioService.ACTION_PLAY, "/one", "one");
        // "false one " means /one plays, titled "one", with empty notification text.
        assertEquals("false one ", playing());
        start(AudioService.ACTION_TRACK_INFO, null, "info");
        // A track info request retitles the notification but leaves /one playing.
        assertEquals("false info text", playing());
        completeTrack();
        assertEquals("true two ", playing());
        start(AudioService.ACTION_STOP, null, null);
        assertEquals("stopped 0", playing());
        Services.reset();
        start(AudioService.ACTION_PLAY, "/two", "two");
        completeTrack();
        start(AudioService.ACTION_TRACK_INFO, null, "info");
        // After the reset, /two is played and completes, and the later track info request does not
        // start playback again: the service stays stopped with no notification.
        assertEquals("stopped 0", playing());
    }
}
