package com.elrerex.juicewrld;

/**
 * Callback for the result of a playlist request.
 */
final class Audio552933$16 implements PlaylistCallbacks.PlaylistListener {

    Audio552933$16(Audio552933 activity, AudioItem parameterAudioItem) {
        owner = activity;
        item = parameterAudioItem;
    }

    @Override
    public final void onPlaylistRetrieved(PlaylistResult result) {
        owner.playlistRetrieved(item, result);
    }

    @Override
    public final void onPlaylistError(String listtype, int errCode) {
        // Only codes -3 and -1 record the failed list type. Any other code is ignored and nothing
        // else is notified.
        if (errCode == -3) {
            owner.failedListType = listtype;
        }
        else if (errCode == -1) {
            owner.failedListType = listtype;
        }
    }

    final Audio552933 owner;

    final AudioItem item;
}
