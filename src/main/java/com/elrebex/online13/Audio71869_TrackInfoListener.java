/*
 * Callback for Audio71869 that runs with the result of a metadata lookup for one item. It removes
 * dialog 3, resets and refills the activity's track-info fields and refreshes the views. Null
 * metadata gives an empty artist, album and year. It then opens dialog 2 and logs a
 * "MediaMetadata" analytics event.
 */
package com.elrebex.online13;

/**
 * Callback invoked when the metadata is actually retrieved.
 */
final class Audio71869_TrackInfoListener implements TrackInfoCallback {
    final Audio71869 owner;
    final AudioItem track;

    Audio71869_TrackInfoListener(Audio71869 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    /**
     * Defines and displays track information, using the retrieved metadata if there is any.
     */
    @Override
    public void onTrackInfo(TrackMetadata meta) {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        owner.removeDialog(3);
        // Reset track description fields
        owner.clearTrackInfo();
        // Define track description
        owner.trackInfoTitle = track.title;
        // Without metadata, artist, album and year become empty strings rather than keeping
        // earlier values.
        if (meta != null) {
            owner.trackInfoArtist = meta.artist;
            owner.trackInfoAlbum = meta.album;
            owner.trackInfoYear = meta.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked on this path even when metadata is present, since TrackMetadata
        // supplies no value for it here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Update track description fields
        owner.refreshTrackInfoViews();

        // Display track information
        owner.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and right before showDialog(2).
        owner.dismissTrackInfoPopup();
        owner.showDialog(2);
        // This label tells this path apart from the fallback in Audio71869_TrackInfoFallback.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
