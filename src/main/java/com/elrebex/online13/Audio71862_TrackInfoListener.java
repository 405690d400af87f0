/*
 * Callback for a tag-metadata read on one AudioItem. It clears the old track info, then writes the
 * item's title and description, plus any metadata artist, album and year, into the activity's
 * shared fields. It refreshes the views and opens dialog 2.
 */
package com.elrebex.online13;

final class Audio71862_TrackInfoListener implements TrackInfoCallback {
    final Audio71862 audio;
    final AudioItem item;

    Audio71862_TrackInfoListener(Audio71862 audio71862, AudioItem audioitem) {
        audio = audio71862;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        // Dialog 3 is removed first so it is not left open beneath dialog 2.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // Without metadata the fields are set to empty strings, so nothing from the previously
        // shown track remains.
        if(trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The title and description always come from the item, and the Shoutcast field is always
        // cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        // Set before showDialog(2) is called.
        audio.showingTrackInfo = true;
        // The popup is dismissed only after all fields and the flag are set.
        audio.dismissTrackInfoPopup();
        audio.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
