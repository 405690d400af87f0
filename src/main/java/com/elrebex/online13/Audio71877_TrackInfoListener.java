package com.elrebex.online13;

/**
 * Callback for a track's tag lookup. It removes dialog 3 and fills the screen's track fields:
 * title and description from the item, and artist, album and year from the metadata. It then
 * refreshes the views, marks the info as showing and opens dialog 2 under the MediaMetadata
 * analytics label.
 */
final class Audio71877_TrackInfoListener implements TrackInfoCallback {
    final Audio71877 audio;
    final AudioItem item;

    Audio71877_TrackInfoListener(Audio71877 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metaData) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackTitle = this.item.title;
        // Null metadata blanks artist, album and year, so nothing from an earlier track stays in
        // those fields.
        if(metaData != null) {
            this.audio.trackArtist = metaData.artist;
            this.audio.trackAlbum = metaData.album;
            this.audio.trackYear = metaData.year;
        }
        else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }

        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.dismissTrackInfoPopup();
        this.audio.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
