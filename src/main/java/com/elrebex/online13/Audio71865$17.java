package com.elrebex.online13;

final class Audio71865$17 implements TrackInfoCallback {

    final Audio71865 this$0;
    final AudioItem val$item;

    Audio71865$17(Audio71865 audio71865, AudioItem audioitem) {
        super();
        this$0 = audio71865;
        val$item = audioitem;
    }

    /**
     * Fills the track info fields and then shows dialog 2. Missing metadata gives empty strings
     * rather than nulls.
     */
    @Override
    public final void onTrackInfo(TrackMetadata mediametadata) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (mediametadata != null) {
            this$0.trackInfoArtist = mediametadata.artist;
            this$0.trackInfoAlbum = mediametadata.album;
            this$0.trackInfoYear = mediametadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        // The fields and showingTrackInfo are set before access$5500 and showDialog(2).
        this$0.dismissTrackInfoPopup();
        this$0.showDialog(2);
        // The "MediaMetadata" label separates this path from the error path in the analytics.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
