/*
 * Callback for Audio71874 that receives the metadata lookup result for one item. It removes dialog
 * 3, then resets and refills the activity's track-info fields and refreshes the views. Finally it
 * opens dialog 2 and logs a "MediaMetadata" event.
 */
package com.elrebex.online13;

final class Audio71874_TrackInfoListener implements TrackInfoCallback {

	Audio71874_TrackInfoListener(Audio71874 audio, AudioItem audioItem) {
        this.outer = audio;
        item = audioItem;
	}

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this.outer.removeDialog(3);
        // Reset before any field is written, so every field below is set fresh.
        outer.clearTrackInfo();
        this.outer.trackInfoTitle = item.title;
        // Null track info leaves artist, album and year empty rather than null.
        if(trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and title and description always come from the
        // item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        // Views are refreshed once all six fields hold their new values.
        outer.refreshTrackInfoViews();
        // Set before dismissTrackInfoPopup and showDialog(2) run, an order that differs in Audio71874_TrackInfoFallback.
        this.outer.showingTrackInfo = true;
        outer.dismissTrackInfoPopup();
        this.outer.showDialog(2);
        // Logged only after dialog 2 has been shown.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
    final Audio71874 outer;
}
