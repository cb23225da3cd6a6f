package com.elrerex.juicewrld;

/**
 * One track of a playlist: where it is (a file path or URL), its title and description, and its
 * track type as the playlist's arrays give it.
 */
public class AudioItem {
    /** Track type of a plain audio file or URL. */
    public static final String TYPE_AUDIO = "audio";
    /** Track type of a live stream, which has no metadata to read. */
    public static final String TYPE_STREAM = "stream";
    /** Track type of a remote M3U playlist. */
    public static final String TYPE_M3U = "m3u";
    /** Track type of a remote PLS playlist. */
    public static final String TYPE_PLS = "pls";

    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** Whether this track is a remote playlist that has to be fetched before it can play. */
    public boolean isRemotePlaylist() {
        return TYPE_M3U.equals(trackType) || TYPE_PLS.equals(trackType);
    }
}
