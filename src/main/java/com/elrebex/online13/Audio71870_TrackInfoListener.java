/*
 * Callback for Audio71870 that receives the metadata lookup result for one item. It rewrites the
 * activity's track-info fields from the item and the metadata, refreshes the views and opens
 * dialog 2.
 */
package com.elrebex.online13;

final class Audio71870_TrackInfoListener implements TrackInfoCallback {
    final Audio71870 activity;
    final AudioItem trackItem;

    Audio71870_TrackInfoListener(Audio71870 audio, AudioItem audioItem) {
        activity = audio;
        this.trackItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before any field changes.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = this.trackItem.title;
        // Null metadata blanks artist, album and year, so values from a previously shown track are
        // not carried over.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared on this path; title and description always come from the audio item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.trackItem.description;
        // Views are refreshed only after every field holds its new value.
        activity.refreshTrackInfoViews();
        // Set before dismissTrackInfoPopup and showDialog(2) run.
        activity.showingTrackInfo = true;
        activity.dismissTrackInfoPopup();
        activity.showDialog(2);
        // The label records that the info came from media metadata.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
