package com.elrerex.juicewrld;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under a filename (AudioCacheService.putCacheMap) to the
 * app-private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.example.juicewrld.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.example.juicewrld.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.juicewrld.AudioCacheSaver.broadcast.ERROR";

    /**
     * Name of the cache file to be saved.
     */
    public static final String EXTRA_FILENAME = "com.example.juicewrld.extra.FILENAME";

    /**
     * Its own id, not AudioCacheService's: removing this notification must not remove the
     * download notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    private volatile CancelToken cancelToken;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelToken != null) {
            cancelToken.cancel();
        }
        super.onDestroy();
    }

    /**
     * Started with startForegroundService, this service and AudioCacheUpdater must go to the
     * foreground with this notification. The channel is made by AudioCacheService, which starts
     * them.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, createNotification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            cancelToken = new CancelTokenImpl();
            try {
                map.save(this, filename, cancelToken);
                action = cancelToken.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bintent = new Intent(action);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bintent);
        stopForeground(true);
    }
}
