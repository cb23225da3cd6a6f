package com.elrerex.juicewrld;

import java.util.List;

/**
 * The entries of a remote playlist (an M3U or PLS file) that PlaylistCallbacks fetched: the
 * locations of its streams or files, in the list's order.
 */
final class PlaylistResult {
    /** The type of the list the entries came from: AudioItem.TYPE_M3U or TYPE_PLS. */
    final String listType;

    /** Never empty: a list without entries is reported as an error instead. */
    final List<String> locations;

    PlaylistResult(String listType, List<String> locations) {
        this.listType = listType;
        this.locations = locations;
    }
}
