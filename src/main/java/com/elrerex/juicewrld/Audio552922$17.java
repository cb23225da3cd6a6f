package com.elrerex.juicewrld;

final class Audio552922$17 implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Fills the owner's track info fields. A null trackInfo leaves artist, album and genre
        // blank, and the comment is always blank.
        owner.removeDialog(3);
        owner.removeKHztoKbpsDialog();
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
        owner.setupVolumeDisplayAndNotification();
        owner.trackInfoReady = true;
        owner.offerRating();
        // The dialog is shown last, after every field and trackInfoReady are set.
        owner.showDialog(2);
    }

    Audio552922$17(Audio552922 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    final Audio552922 owner;
    final AudioItem item;
}
