package com.elrebex.online13;

final class Audio71870$17 implements TrackInfoCallback {
    final Audio71870 this$0;
    final AudioItem val$audioItem;

    Audio71870$17(Audio71870 audio, AudioItem audioItem) {
        this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = this.val$audioItem.title;
        // Null metadata blanks artist, album and year, so values from a previously shown track are
        // not carried over.
        if (trackMetadata != null) {
            this$0.trackInfoArtist = trackMetadata.artist;
            this$0.trackInfoAlbum = trackMetadata.album;
            this$0.trackInfoYear = trackMetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path; title and description always come from the audio item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$audioItem.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.dismissTrackInfoPopup();
        this$0.showDialog(2);
        // The label records that the info came from media metadata.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
