/*
 * Runs each request on the IntentService worker thread, one at a time, in the foreground under its
 * own notification id. A request passes only with the SET_DOWNLOADED action and non-empty
 * filename, key and path extras; the map then gets the path, downloaded flag and DOWNLOADED status
 * and is saved. onDestroy cancels the current token, which stops the load or save early. Each
 * request ends in exactly one SAVED, CANCELLED or ERROR broadcast.
 */
package com.elrerex.juicewrld;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * under that filename, else the one in the file, else a new one. Results carry the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.example.juicewrld.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.example.juicewrld.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.example.juicewrld.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.juicewrld.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.juicewrld.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.example.juicewrld.extra.KEY";
    public static final String EXTRA_PATH = "com.example.juicewrld.extra.PATH";

    /**
     * Its own id, apart from AudioCacheService's and AudioCacheSaver's notifications.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread.
     */
    private volatile CancelToken cancelToken;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes to the foreground before any work, with the shared notification from
        // AudioCacheSaver.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        // Stays ERROR unless the request is valid and no IOException occurs; for example, an empty
        // key skips all work and broadcasts ERROR.
        String action = BROADCAST_ERROR;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
                && key != null && key.length() > 0 && path != null && path.length() > 0) {
            cancelToken = new CancelTokenImpl();
            try {
                // A map already registered under this filename is changed in place, so the cache
                // service sees the new entry without reloading.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A standalone map with the default capacity and no delete listener, so files
                    // dropped over capacity are deleted without notice.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        map.load(this, filename, cancelToken);
                    } catch (FileNotFoundException e) {
                        // No file yet: the new map starts it.
                    }
                }
                // A load stopped by cancellation leaves a partial map, which is neither changed
                // nor saved.
                if (!cancelToken.isCancelled()) {
                    map.setPath(key, path);
                    map.setDownloaded(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    map.save(this, filename, cancelToken);
                }
                // A save stopped partway still returns normally, so the check after it reports
                // CANCELLED, and the old file stays in place.
                action = cancelToken.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bintent = new Intent(action);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra into the result so a receiver can tell which filename, key
        // and path it answers.
        bintent.putExtras(intent);
        broadcastManager.sendBroadcast(bintent);
        stopForeground(true);
    }
}
