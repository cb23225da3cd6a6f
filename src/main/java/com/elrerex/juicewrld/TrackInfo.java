package com.elrerex.juicewrld;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * The metadata of a track that the track info dialog shows. A field the file does not hold is
 * empty.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.genre = genre == null ? "" : genre;
    }

    /**
     * Reads the metadata of the file or URL off the main thread, since a remote file is read over
     * the network, then calls back on the main thread: callback with what was read, or onFailure
     * when it could not be read.
     */
    static void read(final Context context, final String location, final TrackInfoCallback callback,
                     final Runnable onFailure) {
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // setDataSource(Context, Uri) opens files and android.resource URIs but not HTTP.
                if (location.startsWith("http://") || location.startsWith("https://")) {
                    retriever.setDataSource(location, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(appContext, Uri.parse(location));
                }
                final TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                mainHandler.post(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                mainHandler.post(onFailure);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Nothing more to free.
                }
            }
        }, "TrackInfo").start();
    }
}
