package com.elrerex.juicewrld;

/**
 * Works like the track info callback but without metadata: artist, album, genre and comment stay
 * blank. Here offerRating runs before the fields are set.
 */
final class Audio552922$18 implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }

    Audio552922$18(Audio552922 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio552922 owner;
    final AudioItem item;
}
