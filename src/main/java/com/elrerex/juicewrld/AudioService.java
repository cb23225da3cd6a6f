package com.elrerex.juicewrld;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's player. A start intent plays a track with MediaPlayer, in the foreground while it
 * plays; when the track ends the next track of the playlist the managers told of follows.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /** Plays EXTRA_LOCATION (a file path or URL) with EXTRA_TITLE in the notification. */
    public static final String ACTION_PLAY = "com.example.juicewrld.AudioService.action.PLAY";
    public static final String ACTION_STOP = "com.example.juicewrld.AudioService.action.STOP";
    /** While playing, puts EXTRA_TITLE and EXTRA_TEXT into the playing notification. */
    public static final String ACTION_TRACK_INFO = "com.example.juicewrld.AudioService.action.TRACK_INFO";

    public static final String EXTRA_LOCATION = "com.example.juicewrld.extra.LOCATION";
    public static final String EXTRA_TITLE = "com.example.juicewrld.extra.TITLE";
    public static final String EXTRA_TEXT = "com.example.juicewrld.extra.TEXT";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The playlists the managers loaded or expanded, by id, so each screen's tracks go on within
     * its own playlist. The managers tell of them from their worker threads.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    private NotificationManager notificationManager;

    /** Non-null from the start of a track until playback stops: "playing" below. */
    private MediaPlayer player;

    private String location;

    static void onPlaylistLoaded(Playlist loaded) {
        playlists.put(loaded.id, loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlists.put(expanded.id, expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On O and later a notification on a channel that does not exist is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_TITLE));
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_TRACK_INFO.equals(action) && (player != null)) {
            notificationManager.notify(R.id.audio_playing_notification, buildNotification(
                    intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_TEXT)));
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    /**
     * Goes on to the track after the finished one in the told playlist that holds it, or stops
     * when there is none.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        AudioItem next = null;

        for (final Playlist current : playlists.values()) {
            for (int i = 0; i < current.tracks.size() - 1; i++) {
                if (current.tracks.get(i).file.equals(location)) {
                    next = current.tracks.get(i + 1);
                    break;
                }
            }
        }

        if (next != null) {
            play(next.file, next.title);
        } else {
            stop();
        }
    }

    private void play(String trackLocation, String title) {
        releasePlayer();
        location = trackLocation;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        // With no error listener, an error also ends in onCompletion, which skips the track.
        player.setOnCompletionListener(this);
        // Started before preparing, as a service started with startForegroundService must do.
        startForeground(R.id.audio_playing_notification, buildNotification(title, ""));

        try {
            if (trackLocation.startsWith("android.resource://")
                    || trackLocation.startsWith("content://")) {
                player.setDataSource(this, Uri.parse(trackLocation));
            } else {
                player.setDataSource(trackLocation);
            }
            player.prepareAsync();
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification(String title, String text) {
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
    }
}
