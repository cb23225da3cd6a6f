package com.elrerex.juicewrld;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a remote playlist (M3U or PLS) and parses its entries off the main thread, then hands
 * the result or the error to a PlaylistListener on the main thread.
 */
final class PlaylistCallbacks {
    /** Error code: the list could not be fetched. */
    static final int ERROR_NOT_FETCHED = -1;

    /** Error code: the list was fetched but holds no entry. */
    static final int ERROR_NO_ENTRIES = -3;

    /**
     * Told on the main thread of the outcome of a fetch.
     */
    interface PlaylistListener {
        void onPlaylistRetrieved(PlaylistResult result);

        void onPlaylistError(String listtype, int errCode);
    }

    private PlaylistCallbacks() {
    }

    /**
     * Fetches the list at item.file, read as an M3U or PLS file after item.trackType.
     */
    static void retrieve(final AudioItem item, final PlaylistListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            List<String> locations = null;
            try {
                locations = parse(new URL(item.file), AudioItem.TYPE_PLS.equals(item.trackType));
            } catch (IOException e) {
                // Stays null, reported as ERROR_NOT_FETCHED below.
            }

            final List<String> result = locations;
            mainHandler.post(() -> {
                if (result == null) {
                    listener.onPlaylistError(item.trackType, ERROR_NOT_FETCHED);
                } else if (result.isEmpty()) {
                    listener.onPlaylistError(item.trackType, ERROR_NO_ENTRIES);
                } else {
                    listener.onPlaylistRetrieved(new PlaylistResult(result));
                }
            });
        }, "PlaylistCallbacks").start();
    }

    /**
     * An M3U entry is any line that is neither blank nor a comment (#); a PLS entry is the value of
     * a FileN= line.
     */
    private static List<String> parse(URL url, boolean pls) throws IOException {
        final List<String> locations = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (pls) {
                    final int equals = line.indexOf('=');
                    if (line.regionMatches(true, 0, "File", 0, 4) && equals > 0) {
                        locations.add(line.substring(equals + 1).trim());
                    }
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    locations.add(line);
                }
            }
        }
        return locations;
    }
}
