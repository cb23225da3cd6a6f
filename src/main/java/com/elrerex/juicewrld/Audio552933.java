/*
 * Second playlist screen, run by the same Audio552922 code, with different answers to its
 * protected hooks. The hooks swap in the audio552933 id, title, files and track arrays, and route
 * loading, expanding and broadcasts through Audio552933_PlaylistManager. The four factory
 * overrides hand the base this file's nested callbacks, which write the inherited track info
 * fields and failedListType through an Audio552933 owner. The base's onCreate calls these hooks
 * while it sets the title, registers the receiver on the action prefix, binds the cache and starts
 * the load intent.
 */
package com.elrerex.juicewrld;

import android.content.Intent;
import android.widget.Toast;

/**
 * The second playlist screen: Audio552922 with its own manager, arrays, files and callbacks.
 */
public class Audio552933 extends Audio552922 {
    @Override
    protected String getPlaylistId() {
        // Becomes the id of the new Playlist built when this screen's manager broadcasts
        // PLAYLIST_NOT_LOADED.
        return "audio552933";
    }

    @Override
    protected String getPlaylistTitle() {
        return getString(R.string.audio552933_title);
    }

    @Override
    protected String getPlaylistFilename() {
        return "audio552933.playlist";
    }

    @Override
    protected String getCacheFilename() {
        // Passed to selectCache once the cache service binds, so this screen selects its own cache
        // file instead of audio552922.cache.
        return "audio552933.cache";
    }

    @Override
    protected String getActionPrefix() {
        // Starts the three broadcast actions the receiver filters on and the EXPAND action, so it
        // has to match what Audio552933_PlaylistManager sends.
        return Audio552933_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio552933_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio552933_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio552933_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Class<?> getManagerClass() {
        // The expand intent is addressed to this class, which must be the same manager that
        // getCurrentPlaylist and setCurrentPlaylist use.
        return Audio552933_PlaylistManager.class;
    }

    @Override
    protected int[] getTrackArrays() {
        // Keep this order: createExpandIntent reads index 0 as files, 1 as titles, 2 as
        // descriptions and 3 as track types.
        return new int[] {R.array.audio552933_files, R.array.audio552933_titles,
                R.array.audio552933_descriptions, R.array.audio552933_track_types};
    }

    @Override
    protected PlaylistCallbacks.PlaylistListener createPlaylistListener(AudioItem item) {
        // Inside this class the name resolves to the nested Audio552933 listener below, not the
        // base's.
        return new RemotePlaylistListener(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createStreamInfoCallback(AudioItem item) {
        return new StreamInfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    /**
     * Callback for the result of a playlist request.
     */
    static final class RemotePlaylistListener implements PlaylistCallbacks.PlaylistListener {

        RemotePlaylistListener(Audio552933 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onPlaylistRetrieved(PlaylistResult result) {
            // playlistRetrieved plays entry 0 of result.locations under the tapped item's title.
            owner.playlistRetrieved(item, result);
        }

        @Override
        public final void onPlaylistError(String listtype, int errCode) {
            // Only ERROR_NO_ENTRIES and ERROR_NOT_FETCHED record the failed list type. Any other
            // code is ignored and nothing else is notified.
            if (errCode == PlaylistCallbacks.ERROR_NO_ENTRIES) {
                // Only the type is stored: a NOT_FETCHED error for type X sets it to X, and a
                // later error with another code leaves it at X.
                owner.failedListType = listtype;
            }
            else if (errCode == PlaylistCallbacks.ERROR_NOT_FETCHED) {
                owner.failedListType = listtype;
            }
        }

        final Audio552933 owner;

        final AudioItem item;
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Fills the owner's track info fields. A null trackInfo leaves artist, album and genre
            // blank, and the comment is always blank.
            owner.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            owner.removeKHztoKbpsDialog();
            // The title comes from the tapped item, not from trackInfo, so it is set even when
            // trackInfo is null.
            owner.trackInfoTitle = item.title;

            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoGenre = trackInfo.genre;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoGenre = "";
            }

            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            // Reads trackInfoTitle and the five text fields, so it must follow their assignment;
            // called earlier, it would send the previous track's info to AudioService.
            owner.setupVolumeDisplayAndNotification();
            owner.trackInfoReady = true;
            // Shows DIALOG_RATE only while the preference flag is unset, so only the first info
            // request gets the rating offer.
            owner.offerRating();
            // The dialog is shown last, after every field and trackInfoReady are set.
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        TrackInfoListener(Audio552933 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        final Audio552933 owner;
        final AudioItem item;
    }

    /**
     * Works like the track info callback but without metadata: artist, album, genre and comment stay
     * blank. Here offerRating runs before the fields are set.
     */
    static final class StreamInfoCallback implements Runnable {
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            owner.removeKHztoKbpsDialog();
            owner.offerRating();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
            owner.trackInfoComment = "";
            owner.trackInfoDescription = item.description;
            owner.setupVolumeDisplayAndNotification();
            owner.trackInfoReady = true;
            // onPrepareDialog refreshes the kept dialog's title and message, so a second tap shows
            // this item's fields.
            owner.showDialog(DIALOG_TRACK_INFO);
        }

        StreamInfoCallback(Audio552933 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        final Audio552933 owner;
        final AudioItem item;
    }

    /**
     * Removes the fetching dialog and shows a long toast saying no track info.
     */
    static final class TrackInfoFailure implements Runnable {
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_FETCHING_TRACK_INFO);
            // No field is written here, so trackInfoReady stays false as showTrackInfo left it.
            Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG);
            toast.show();
        }

        TrackInfoFailure(Audio552933 activity) {
            owner = activity;
        }

        final Audio552933 owner;
    }
}
