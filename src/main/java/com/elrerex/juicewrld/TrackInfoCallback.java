package com.elrerex.juicewrld;

/**
 * Told on the main thread of the metadata that TrackInfo read from a track.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
