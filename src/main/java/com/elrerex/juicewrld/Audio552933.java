package com.elrerex.juicewrld;

import android.content.Intent;

/**
 * The second playlist screen: Audio552922 with its own manager, arrays, files and callbacks.
 */
public class Audio552933 extends Audio552922 {
    @Override
    protected String getPlaylistId() {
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
        return "audio552933.cache";
    }

    @Override
    protected String getActionPrefix() {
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
        return Audio552933_PlaylistManager.class;
    }

    @Override
    protected int[] getTrackArrays() {
        return new int[] {R.array.audio552933_files, R.array.audio552933_titles,
                R.array.audio552933_descriptions, R.array.audio552933_track_types};
    }

    @Override
    protected PlaylistCallbacks.PlaylistListener createPlaylistListener(AudioItem item) {
        return new Audio552933$16(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio552933$17(this, item);
    }

    @Override
    protected Runnable createStreamInfoCallback(AudioItem item) {
        return new Audio552933$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audio552933$19(this);
    }
}
