package com.elrerex.juicewrld;

/**
 * Implemented by the cache service; holds the listener type that its clients and maps report to.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
