package com.elrerex.juicewrld;

/**
 * One cached URL: the path of its file, whether that file is downloaded, its status and its
 * predicted size. AudioCacheMap keeps the items and hands out copies.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path;
    public boolean downloaded;
    public Status status;
    public int predictedSize;

    CacheItem(final String path, final boolean downloaded, final Status status, final int predictedSize) {
        this.path = path;
        this.downloaded = downloaded;
        this.status = status;
        this.predictedSize = predictedSize;
    }

    /**
     * The item for a URL that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem("", false, Status.READY, 0);
    }
}
