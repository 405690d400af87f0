/*
 * Callback for a tag-metadata read on one AudioItem. It clears the old track info and writes the
 * item's title and description into the activity's fields, plus the metadata's artist, album and
 * year when present. It then refreshes the views and opens dialog 2.
 */
package com.elrebex.online13;

final class Audio71865_TrackInfoListener implements TrackInfoCallback {

    final Audio71865 activity;
    final AudioItem trackItem;

    Audio71865_TrackInfoListener(Audio71865 audio71865, AudioItem audioitem) {
        super();
        activity = audio71865;
        trackItem = audioitem;
    }

    /**
     * Fills the track info fields and then shows dialog 2. Missing metadata gives empty strings
     * rather than nulls.
     */
    @Override
    public final void onTrackInfo(TrackMetadata mediametadata) {
        // Dialog 3 is removed before the fields change so it is not left open under dialog 2.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The title always comes from the item, never from the metadata.
        activity.trackInfoTitle = trackItem.title;
        if (mediametadata != null) {
            activity.trackInfoArtist = mediametadata.artist;
            activity.trackInfoAlbum = mediametadata.album;
            activity.trackInfoYear = mediametadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = trackItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // The fields and showingTrackInfo are set before access$5500 and showDialog(2).
        activity.dismissTrackInfoPopup();
        activity.showDialog(2);
        // The "MediaMetadata" label separates this path from the error path in the analytics.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
