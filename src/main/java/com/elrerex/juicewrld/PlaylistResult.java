package com.elrerex.juicewrld;

import java.util.List;

/**
 * The entries of a remote playlist (an M3U or PLS file) that PlaylistCallbacks fetched: the
 * locations of its streams or files, in the list's order.
 */
final class PlaylistResult {
    /** Never empty: a list without entries is reported as an error instead. */
    final List<String> locations;

    PlaylistResult(List<String> locations) {
        this.locations = locations;
    }
}
