package com.elrerex.juicewrld;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of cached URLs, kept in least recently used order. The service's main thread and the
 * saver, loader and updater threads all reach it, so its methods are synchronized.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map"; never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheListener.StatusListener statusListener;
    public FileDeleteListener fileDeleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
        // accessOrder true: every get moves the entry to the end, so the eldest is the least
        // recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                // The dropped entry's file would otherwise stay on disk with nothing pointing at it.
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.path.length() > 0) {
                    File file = new File(item.path);
                    boolean success = !file.exists() || file.delete();
                    if (AudioCacheMap.this.fileDeleteListener != null) {
                        AudioCacheMap.this.fileDeleteListener.onFileDeleted(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The entry for key, made READY with no path when missing.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return CacheItem.empty();
        }
        return new CacheItem(item.path, item.downloaded, item.status, item.predictedSize);
    }

    public synchronized boolean isDownloaded(final String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized String getPath(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(final String key, final String path) {
        obtain(key).path = path;
    }

    /**
     * Where a download in progress for key is written.
     */
    public synchronized String getTempPath(final String key) {
        String path = getPath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public synchronized CacheItem.Status getStatus(final String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    public synchronized void setStatus(final String key, final CacheItem.Status status) {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setStatus(final String key, final int predictedSize, final CacheItem.Status status) {
        obtain(key).predictedSize = predictedSize;
        setStatus(key, status);
    }

    public synchronized void setPredictedSize(final String key, final int predictedSize) {
        obtain(key).predictedSize = predictedSize;
    }

    /**
     * The app's cache directory: Android points java.io.tmpdir at it, so no Context is needed.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path under getDirectory() named after the URL's file, numbered when that name is taken on
     * disk or by another entry: FileDownloader skips a file that already exists.
     */
    public synchronized String createPath(final String url) {
        String name = URLUtil.guessFileName(url, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathInUse(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathInUse(final String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the other map's entries to this one; where both hold a key, the other map's entry wins.
     */
    public void merge(final AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Copies of the entries, eldest first, so they can be read without holding the lock.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(),
                    new CacheItem(item.path, item.downloaded, item.status, item.predictedSize)));
        }
        return entries;
    }

    /**
     * Reads the app-private file of that name, as written by save, stopping when the token is
     * cancelled. Throws FileNotFoundException when there is no such file.
     */
    public void load(final Context context, final String filename, final CancelToken cancelToken) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))));
        try {
            int count = in.readInt();
            for (int i = 0; i < count && !cancelToken.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem(in.readUTF(), in.readBoolean(), CacheItem.Status.valueOf(in.readUTF()), in.readInt());
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries, eldest first, to the app-private file of that name. The file is written
     * under another name and renamed at the end, so a cancelled or failed save leaves the last
     * good file in place.
     */
    public void save(final Context context, final String filename, final CancelToken cancelToken) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        String tmpFilename = filename + ".tmp";
        // The saver and the updater may write the same file at once.
        synchronized (AudioCacheMap.class) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tmpFilename, Context.MODE_PRIVATE)));
            try {
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries) {
                    if (cancelToken.isCancelled()) {
                        return;
                    }
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.path);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.predictedSize);
                }
            } finally {
                out.close();
            }
            if (!context.getFileStreamPath(tmpFilename).renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to replace " + filename);
            }
        }
    }
}
