/*
 * Runs an Android service that keeps an in-memory audio cache map, downloads items into it through
 * a separate downloader service, and saves or loads the map as named cache files through saver,
 * loader and updater services. Requests arrive as start-command actions or as direct calls from
 * bound clients. Results come back as local broadcasts caught by four inner receivers, which
 * update the map and re-broadcast under this service's own actions. A static registry of maps
 * keyed by cache filename is where maps are exchanged with those workers. Status changes stamp
 * lastChangeTime and confirmed saves stamp lastSaveTime, which together decide whether a save is
 * pending, while a download counter keeps a foreground notification up and triggers a save when it
 * drops to zero.
 */
package com.elrerex.juicewrld;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onStartCommand dispatches intent actions and onBind hands out a LocalBinder for direct calls.
 * All state lives in instance fields except the static cacheMaps registry.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of the cache file whose map is in cache; empty means none is selected yet, which makes
     * selectCache carry the current entries over instead of saving them first. It is also the
     * fallback name for SAVE_CACHE and LOAD_CACHE, and it is sent with each download so results
     * can be matched to the map in use.
     */
    private String currentFilename = "";
    /**
     * Filename of the save in flight, or empty. startSave refuses a second save of the same name
     * while it is set, and the saver receiver only reacts to broadcasts naming it. It is null
     * until onCreate sets it to empty.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty; startLoad refuses a second load of the same name
     * while it is set, and the loader receiver clears it when that load ends.
     */
    private String loadingFilename;
    /**
     * A load to start once the running save finishes. Each saver outcome starts it and clears it,
     * and startLoad clears it when it starts that same name directly.
     */
    private String pendingLoadFilename = "";

    /**
     * Turns the map's file-delete results into DELETED or ERROR broadcasts. It must stay declared
     * above cache: field initializers run in textual order, so the cache initializer would
     * otherwise receive null.
     */
    private AudioCacheMap.FileDeleteListener cacheListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(final String filename, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the delete listener at construction. onCreate replaces it only when it is null
     * or EMPTY, and onDestroy sets it to null, after which the public accessors fall back to empty
     * values.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, cacheListener);

    /**
     * Every status change of the current map passes through here. It stamps lastChangeTime, which
     * hasPendingChanges compares with lastSaveTime, then broadcasts STATUS_CHANGE with the enum
     * name and forwards the change to listener when one is set.
     */
    private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(final String filename, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.juicewrld.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.juicewrld.extra.STATUS", status.name());
            intent.putExtra("com.example.juicewrld.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Static registry of maps keyed by cache filename, shared by all instances and created on the
     * first put. Because it is a ConcurrentHashMap, null values cannot be stored, so putCacheMap
     * removes the key instead.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Together with lastChangeTime this decides hasPendingChanges. It stays unchanged when a save
     * is cancelled or fails, so those changes remain pending and the next saveIfChanged tries
     * again.
     */
    private long lastSaveTime;
    /** When the running save started; a confirmed save counts as of then. */
    private long savingStartTime;
    /**
     * Stamped on each status change and after a load or merge. Worked example: a save starts at
     * 1000, a change lands at 1500, and SAVED arrives at 2000; lastSaveTime becomes 1000, and 1500
     * > 1000 keeps the change pending.
     */
    private long lastChangeTime;
    /**
     * URLs handed to the downloader and not yet finished; the set is null when empty, since each
     * remover resets it to null after the last removal. Membership is what tells startDownload not
     * to take back its counter increment.
     */
    private Set<String> pendingDownloads;
    /**
     * This counts calls to showForegroundNotification minus finished, cancelled or failed
     * downloads and requests that started none. When it reaches 0 the foreground notification is
     * removed. It is clamped at 0 wherever it is decremented.
     */
    private int activeDownloads;

    /**
     * Used by the PROGRESS handler to replace the foreground notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily once and reused, so settings made for one notification carry into the next
     * build unless they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and it is
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * In-process broadcast channel used both to receive worker results and to publish this
     * service's own events. It is set in onCreate, so nothing may be broadcast before that.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional direct observer of status changes; when it is null, only the STATUS_CHANGE
     * broadcast goes out.
     */
    private StatusListener listener;

    /**
     * Returning true asks the framework to call onRebind, rather than onBind, when a client binds
     * again after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, and on older versions the builder's
        // channel id is ignored. The channel is low importance, hidden on the lock screen and has
        // no badge, lights or vibration, matching the silent ongoing download notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map, so this only replaces one that is null or the
        // shared EMPTY instance. The status listener is attached here in either case because the
        // constructor only takes the delete listener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        cache.statusListener = cacheStatusListener;

        // Downloader results: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR all go to one
        // receiver, which tells them apart by action.
        if (downloaderReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.example.juicewrld.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.example.juicewrld.FileDownloader.broadcast.DOWNLOADING");
            dlFilter.addAction("com.example.juicewrld.FileDownloader.broadcast.PROGRESS");
            dlFilter.addAction("com.example.juicewrld.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.example.juicewrld.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, dlFilter);
            }
        }
        // Registering the saver receiver also resets savingFilename from null to empty.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.juicewrld.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.juicewrld.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.juicewrld.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        // Loader results, including FILE_NOT_FOUND, go to one receiver; registering it resets
        // loadingFilename to empty.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.juicewrld.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.juicewrld.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.juicewrld.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.juicewrld.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        // Results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends for downloads
        // belonging to another cache file.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.juicewrld.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.juicewrld.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.juicewrld.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action, which must be non-null because equals is called on it. Unknown
        // actions, START and SET_ITEM do nothing. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after it is killed.
        String action = intent.getAction();
        if (action.equals("com.example.juicewrld.AudioCache.action.START")) {
            // No work for this action.
        } else if (action.equals("com.example.juicewrld.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.juicewrld.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty, the
            // name stays empty or null and startSave returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save. Without it, the request always reaches startSave, which may
            // still skip a name that is already being saved.
            if (!intent.getBooleanExtra("com.example.juicewrld.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.juicewrld.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.juicewrld.extra.FILENAME");
            // Same fallback as for saving; startLoad then ignores an empty name or one that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.example.juicewrld.AudioCache.action.SET_ITEM")) {
            // No work for this action.
        } else if (action.equals("com.example.juicewrld.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI reaches startDownload as null, which still posts and then
            // withdraws the notification, and returns false.
            String url = intent.getStringExtra("com.example.juicewrld.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.juicewrld.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.juicewrld.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.juicewrld.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.juicewrld.AudioCache.action.DELETE")) {
            // DELETE reads the item key from FROM_URI and drops the result of deleteCached. When a
            // file is actually deleted, the outcome is reported by a DELETED or ERROR broadcast.
            String url = intent.getStringExtra("com.example.juicewrld.extra.FROM_URI");
            deleteCached(url);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Persists, in the service's private preferences, that a cache file was missing during a
     * merge, under the key notfound_ plus the name; apply writes asynchronously. Null or empty
     * names are ignored. This class never clears the flag, so startMergeAndDelete keeps skipping
     * that name.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the flag written by markNotFound. It is false for a null or empty name and when no
     * flag was stored.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Every call counts as one active download. The matching decrement happens in the receivers
     * when that download ends, or in startDownload when none was started.
     */
    private void showForegroundNotification(final android.app.Notification notification) {
        activeDownloads++;
        // Uses the same id as the PROGRESS updates, so those replace this notification instead of
        // adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFilename only when hasPendingChanges is true. It is
     * called whenever the download counter reaches 0, and on destroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Saves unconditionally under the given name; startSave still drops empty names and names
     * already being saved.
     */
    private void saveCache(final String filename) {
        startSave(filename, cache);
    }

    /**
     * Two guards apply: nothing is saved without a name and a map, and no second saver starts for
     * a name already in flight. The map goes into the static registry under the filename before
     * the saver starts, because the intent carries only the name. savingStartTime is stamped
     * before starting, so changes made during the save stay newer than it.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra("com.example.juicewrld.extra.FILENAME", filename);
        savingFilename = filename;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Deduplicates on loadingFilename, which stays set until the loader reports LOADED for the
     * current file or CANCELLED, ERROR or FILE_NOT_FOUND for that name. Starting a load directly
     * also satisfies a pending load of the same name.
     */
    final void startLoad(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.juicewrld.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * A null value removes the key, and a null or empty key is ignored. The registry is created
     * lazily on the first put, so getCacheMap returns null until then.
     */
    public static void putCacheMap(final String key, final AudioCacheMap value) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (value != null) {
            cacheMaps.put(key, value);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, before any put, and when nothing is registered under
     * the key.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The LOADED handler
     * then folds the current entries into it, adopts it under currentFilename and deletes the old
     * file. It is skipped for the current file and for names flagged by markNotFound, and the name
     * must be non-null.
     */
    public final void startMergeAndDelete(final String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (isMarkedNotFound(this, filename)) {
            return;
        }
        if (filename.equals(currentFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.juicewrld.extra.FILENAME", filename);
        intent.putExtra("com.example.juicewrld.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Registers the current map under its own name and saves it, so that switching away keeps its
     * entries on disk.
     */
    private void persistCurrent() {
        putCacheMap(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * In both branches this ends with currentFilename set to filename, so the LOADED handler,
     * which only accepts the current file, will accept the load started here.
     */
    private void switchCache(final String filename, boolean persist) {
        AudioCacheMap tmpcache = getCacheMap(filename);
        // Nothing is registered yet, so a new map, holding the current entries when persist is set,
        // is registered under the new name and a load is started. When LOADED arrives for the
        // current file, switchCache(filename, true) runs again and merges this map into whatever
        // the loader registered.
        if (tmpcache == null) {
            final AudioCacheMap previous = cache;
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            cache.statusListener = cacheStatusListener;
            if (persist && previous != null) {
                cache.merge(previous);
            }

            putCacheMap(filename, cache);

            startLoad(filename);
        } else {
            // Reattaches this service's listeners, so that status changes and delete results of
            // the adopted map reach this service.
            tmpcache.fileDeleteListener = cacheListener;
            tmpcache.statusListener = cacheStatusListener;

            // The identity check keeps a map from merging into itself when the registered map is
            // already the current one.
            if (persist && cache != null && tmpcache != cache) {
                tmpcache.merge(cache);
            }
            cache = tmpcache;
        }

        currentFilename = filename;
    }

    /**
     * The name must be non-null, and there are three cases. For the same name nothing happens.
     * With no current name, the in-memory entries move over to the new name (persist true).
     * Otherwise the old map is first saved under its own name, and the new cache starts from
     * whatever is registered or loaded, without the old entries. With no map at all, it goes
     * straight to switchCache without persisting.
     */
    public final void selectCache(final String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            persistCurrent();
        }
        switchCache(filename, false);
    }

    /**
     * True when a status change is newer than the start of the last confirmed save. Both times
     * start at 0, so a fresh service has no pending changes until something changes.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set lazily; adding a URL that is already present changes nothing.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Shortcut for a plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(final String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * The channel id matches the one created in onCreate. Ongoing and alert-once keep the repeated
     * progress updates silent and non-dismissable.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A URL already pending returns true at once without touching the counter or the notification.
     * Otherwise the counter goes up by one and comes down again at the end, unless download put
     * the URL into pendingDownloads; in that case the receivers take it down when the download
     * ends.
     */
    public final boolean startDownload(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean result = true;
        if (isPendingDownload(url)) {
            return result;
        }

        final android.app.Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The notification is posted before the checks below, and taken back at the end when no
        // download was started.
        showForegroundNotification(notification);

        // Outcomes: with no map or an empty URL, false. When the item is kept and its file exists,
        // it is marked READY, ALREADY_IN_CACHE is broadcast and the result is true. When the kept
        // file is gone, overwrite is set, or the item was never downloaded, a new download starts
        // if connectivity is available; otherwise the result is false.
        if (cache == null || url == null || url.length() <= 0) {
            result = false;
        } else if (!overwrite && cache.isDownloaded(url)) {
            final String toPath = cache.getPath(url);
            if (new File(toPath).exists()) {
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, toPath);
            } else if (ConnectivityChecker.isAvailable()) {
                result = download(url, autoplay, autoplayIntent);
            } else {
                result = false;
            }
        } else if (ConnectivityChecker.isAvailable()) {
            result = download(url, autoplay, autoplayIntent);
        } else {
            result = false;
        }
        // Worked example: with one download running the counter is 1. A request for a cached file
        // raises it to 2 and this drops it back to 1, leaving the notification up. Had nothing
        // been running, it would go from 0 to 1 to 0, saving pending changes and removing the
        // notification.
        if (!isPendingDownload(url)) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Marks the URL QUEUED, makes sure the cache directory exists and records a fresh path in the
     * map before the downloader starts. TO_PATH is read back from the map after setPath.
     */
    private boolean download(final String url, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean result = false;
        if (cache != null) {
            cache.setStatus(url, CacheItem.Status.QUEUED);
            (new File(cache.getDirectory())).mkdirs();
            String tmpPath = cache.createPath(url);
            cache.setPath(url, tmpPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.juicewrld.extra.FROM_URI", url);
            intent.putExtra("com.example.juicewrld.extra.TO_PATH", cache.getPath(url));
            intent.putExtra("com.example.juicewrld.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.juicewrld.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of each downloader
            // broadcast with currentFilename to decide whether the result belongs to the map in
            // use.
            intent.putExtra("com.example.juicewrld.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.example.juicewrld.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.example.juicewrld.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always gets OVERWRITE false; this request's overwrite flag only
            // decides, in startDownload, whether the cached-copy check is skipped.
            intent.putExtra("com.example.juicewrld.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html"); // Fail on web pages.
            intent.putStringArrayListExtra("com.example.juicewrld.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);

            // The URL is added only after the downloader was started, and this membership is what
            // stops startDownload from undoing its counter increment.
            addPendingDownload(url);
            result = true;
        }
        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The counter and the pending set are
     * adjusted when the downloader's CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            final CacheItem.Status prevStatus = cache.getStatus(url);
            if (prevStatus == CacheItem.Status.QUEUED || prevStatus == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.juicewrld.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.juicewrld.extra.FROM_URI", url);
                intent.putExtra("com.example.juicewrld.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.juicewrld.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false and does nothing when there is no map, no name, no connectivity, or the item
     * is not marked downloaded. True means the request was accepted, not that a file was removed.
     * An empty path changes nothing, a missing file just clears the downloaded flag and sets READY
     * with no broadcast, and an existing file is deleted by FileDeleteTask, whose callback updates
     * the map and broadcasts.
     */
    public final boolean deleteCached(final String filename) {
        if (cache == null || filename == null || filename.length() <= 0 || !ConnectivityChecker.isAvailable() || !cache.isDownloaded(filename)) {
            return false;
        }
        final String path = cache.getPath(filename);
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(final boolean success) {
                        if (success) {
                            cache.setDownloaded(filename, false);
                            cache.setStatus(filename, CacheItem.Status.READY);
                            broadcastDeleted(filename, path);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                deleteTask.execute(new String[]{path});
            } else {
                cache.setDownloaded(filename, false);
                cache.setStatus(filename, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Same capacity the field initializer uses for the first map.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * This and the accessors below delegate to the current map and fall back to an empty string,
     * CacheItem.empty() or false when cache is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    public final CacheItem getCacheItem(final String filename) {
        if (cache != null) {
            return cache.getItem(filename);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(final String filename) {
        if (cache != null) {
            return cache.contains(filename);
        } else {
            return false;
        }
    }

    public final boolean isDownloaded(final String filename) {
        if (cache != null) {
            return cache.isDownloaded(filename);
        } else {
            return false;
        }
    }

    /**
     * The keep flag is stored as the map's downloaded flag, so turning it off makes isDownloaded
     * false and lets later startDownload calls skip the cached-copy check.
     */
    public final void setKeep(final String filename, final boolean enabled) {
        if (cache != null) {
            cache.setDownloaded(filename, enabled);
        }
    }

    public final void setPredictedSize(final String filename, final int predictedSize) {
        if (cache != null) {
            cache.setPredictedSize(filename, predictedSize);
        }
    }

    public final void setStatus(final String filename, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    /**
     * Passes predictedSize into the three-argument setStatus together with the status.
     */
    public final void setStatusWithProgress(final String filename, final int predictedSize, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(filename, predictedSize, status);
        }
    }

    public final String getFilePath(final String filename) {
        if (cache != null) {
            return cache.getPath(filename);
        } else {
            return "";
        }
    }

    public final String getTempPath(final String filename) {
        if (cache != null) {
            return cache.getTempPath(filename);
        } else {
            return "";
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker broadcast can reach handlers that
        // dereference cache after it is nulled below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save started here registers the map in cacheMaps before cache is nulled below, so
        // the map stays reachable there after this service is gone.
        saveIfChanged();

        // Detaching the listeners keeps the map, which may live on in cacheMaps, from calling back
        // into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.fileDeleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Re-broadcast under this service's own action. Both the downloader and updater receivers send
     * it, and for one URL both can.
     */
    final void broadcastDownloaded(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.juicewrld.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.juicewrld.extra.FROM_URI", url);
        intent.putExtra("com.example.juicewrld.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload instead of a download when a kept file is still on disk.
     */
    private void broadcastAlreadyInCache(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.juicewrld.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.juicewrld.extra.FROM_URI", url);
        intent.putExtra("com.example.juicewrld.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for a normal load of the current file and for a completed merge; FILENAME names
     * the file that was read.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.juicewrld.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.juicewrld.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, which only the FILENAME tells apart.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.juicewrld.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.juicewrld.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.juicewrld.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.juicewrld.extra.FROM_URI", url);
        intent.putExtra("com.example.juicewrld.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, sent for failed saves and loads and for
     * downloader errors that carry no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.juicewrld.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.juicewrld.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The url parameter goes into FILE, the same extra STATUS_CHANGE uses for the item key.
     */
    final void broadcastErrorMessage(final String url, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.juicewrld.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.juicewrld.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.juicewrld.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A downloader result counts for this service when its cache filename is the current one or
     * the URL is in the current map. The filename check comes first, so the result is handled for
     * the current cache even when the URL is not in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String closureFilename = intent.getStringExtra("com.example.juicewrld.extra.AUDIO_CACHE_FILENAME");
            // False when the request carried no filename; then only membership of the URL in the
            // map decides.
            final boolean matchingFilename = closureFilename != null && closureFilename.equals(currentFilename);
            if ("com.example.juicewrld.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.example.juicewrld.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // cache is dereferenced here without a null check, which relies on onDestroy
                    // unregistering this receiver before nulling it.
                    if (matchingFilename || cache.contains(url)) {
                        String tmpPath = intent.getStringExtra("com.example.juicewrld.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // The set ignores duplicates, so re-adding a URL that download already
                        // added changes nothing.
                        addPendingDownload(url);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.juicewrld.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.juicewrld.extra.FROM_URI", url);
                        downloadingIntent.putExtra("com.example.juicewrld.extra.TO_PATH", tmpPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This is a separate if rather than else-if, but the actions are distinct, so at most
            // one branch of the two chains runs.
            if ("com.example.juicewrld.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.example.juicewrld.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchingFilename || cache.contains(url)) {
                        final String path = intent.getStringExtra("com.example.juicewrld.extra.TO_PATH");
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.example.juicewrld.extra.AUTOPLAY", false);
                        // Autoplay fires before the pending bookkeeping, and a cancelled
                        // PendingIntent is ignored.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.juicewrld.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send(); // Play right now!
                                } catch (final PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the URL is removed from the set. A matching filename
                        // counts even when the URL was not pending, and the clamp at 0 keeps the
                        // counter from going negative.
                        boolean pendingRemoved = matchingFilename || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (pendingRemoved) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whenever the filename does not match, even if the branch above
                    // already updated the current map. When the URL was still pending because that
                    // branch did not run, the counter comes down once AudioCacheUpdaterReceiver
                    // gets the updater's result.
                    if (!matchingFilename) {
                        // The download belongs to another cache file; have AudioCacheUpdater record it there.
                        final String path = intent.getStringExtra("com.example.juicewrld.extra.TO_PATH");
                        if (closureFilename != null && !closureFilename.isEmpty()) {
                            if (url != null && !url.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.example.juicewrld.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All downloader extras are copied, including AUTOPLAY and
                                        // AUTOPLAY_INTENT, before the updater-specific keys are
                                        // set on top.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.example.juicewrld.extra.AUDIO_CACHE_FILENAME", closureFilename);
                                    updaterIntent.putExtra("com.example.juicewrld.extra.KEY", url);
                                    updaterIntent.putExtra("com.example.juicewrld.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.example.juicewrld.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.example.juicewrld.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchingFilename || cache.contains(url)) {
                        final long progressBytes = intent.getLongExtra("com.example.juicewrld.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.example.juicewrld.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.example.juicewrld.extra.TO_PATH");
                        // Only the last path segment is shown; worked example: /x/cache/song.mp3
                        // shows song.mp3.
                        final String basePath = toPath != null ? AudioCacheService.getBaseName(toPath) : "";

                        // Byte counts are narrowed to int for setProgress, and the last argument
                        // false makes the bar determinate.
                        final android.app.Notification notification = getNotificationBuilder()
                                .setContentText(basePath)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.juicewrld.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.example.juicewrld.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchingFilename || cache.contains(url)) {
                        // Same pending and counter handling as DOWNLOADED, but nothing is
                        // broadcast here beyond the status change.
                        cache.setStatus(url, CacheItem.Status.CANCELLED);

                        boolean pendingRemoved = matchingFilename || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (pendingRemoved) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.juicewrld.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.example.juicewrld.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchingFilename || cache.contains(url)) {
                        cache.setStatus(url, CacheItem.Status.ERROR);
                        // A non-empty ERROR_MESSAGE is passed through with the URL as FILE;
                        // otherwise the generic broadcastError goes out, which names no file.
                        String errorMessage = intent.getStringExtra("com.example.juicewrld.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.juicewrld.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.juicewrld.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.juicewrld.extra.FILE", url);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean pendingRemoved = matchingFilename || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (pendingRemoved) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/' or, only when there is none, after the last '\'. A path
     * with neither comes back whole, and a trailing separator gives an empty string. Example:
     * C:\dir\a.mp3 gives a.mp3.
     */
    private static String getBaseName(final String path) {
        if (path == null)
            return "";
        int start = 0;
        int end = path.lastIndexOf('/');
        if (end < 0) {
            end = path.lastIndexOf('\\');
        }

        if (end >= 0) {
            start = end + 1;
            return path.substring(start);
        }

        return path;
    }

    /**
     * Ignores any result whose FILENAME is not the save in flight, so a late broadcast for an
     * earlier save cannot clear the current one. All three outcomes clear savingFilename and start
     * a pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.juicewrld.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.juicewrld.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.juicewrld.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.juicewrld.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // Start the pending load, if any.
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.example.juicewrld.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.juicewrld.extra.FILENAME");
                // Cancelled and failed saves leave lastSaveTime alone, so hasPendingChanges stays
                // true and the next saveIfChanged retries.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // Start the pending load, if any.
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.example.juicewrld.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.juicewrld.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // Start the pending load, if any.
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Results with MERGE_AND_DELETE come from startMergeAndDelete, and the others come from
     * startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.juicewrld.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.juicewrld.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.juicewrld.extra.MERGE_AND_DELETE", false);
                // A merge happens only for a file other than the current one, and only if a map is
                // registered under its name; otherwise the broadcast is dropped.
                if (mergeAndDelete) {
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFilename)) {
                            final AudioCacheMap tmpcache = AudioCacheService.getCacheMap(filename);
                            if (tmpcache != null) {
                                if (tmpcache != null) {
                                    tmpcache.fileDeleteListener = cacheListener;
                                    tmpcache.statusListener = cacheStatusListener;

                                    // Current entries are merged into the loaded map, which then
                                    // becomes current and is registered under currentFilename, not
                                    // under the name it was loaded from.
                                    if (tmpcache != cache && cache != null) {
                                        tmpcache.merge(cache);
                                    }
                                    cache = tmpcache;

                                    AudioCacheService.putCacheMap(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted asynchronously and the
                                // result is ignored.
                                final File currentFile = getFileStreamPath(filename);
                                final String currentPath = currentFile.getAbsolutePath();

                                if (currentFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(final boolean success) {
                                            // Nothing to do once the merged file is gone.
                                        }
                                    });

                                    deleteTask.execute(new String[]{currentPath});
                                }

                                // Flagging the name keeps later startMergeAndDelete calls from
                                // asking for a file that is gone, and its registry entry under the
                                // old name is dropped.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // Stamping lastChangeTime marks the merged map as unsaved, so the
                                // next saveIfChanged writes it under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                    // persist true merges the map in memory, which may have gained entries while
                    // the file was read, into the loaded one.
                    switchCache(filename, true);

                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.juicewrld.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.juicewrld.extra.FILENAME");
                // Only the load in flight is reported and cleared.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.juicewrld.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.juicewrld.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.juicewrld.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests get no broadcast and leave loadingFilename unchanged.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.juicewrld.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.juicewrld.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.juicewrld.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is flagged so it is not tried again; for a normal
                // load it is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Counter and pending set are touched only for URLs still pending here, so a download already
     * counted down by FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.juicewrld.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.juicewrld.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.juicewrld.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.example.juicewrld.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.juicewrld.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException e) {}
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not one of this service's pending downloads; still report it as downloaded.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.juicewrld.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release the pending URL and the counter; no
                // broadcast goes out for them.
                final String key = intent.getStringExtra("com.example.juicewrld.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.juicewrld.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.juicewrld.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
