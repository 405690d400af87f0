/*
 * Callback that, once track metadata arrives for one audio item, rewrites the Audio71867
 * activity's track-info fields from that item and the metadata, refreshes the views and opens
 * dialog 2. The activity and item are fixed at construction, so each lookup needs its own
 * listener.
 */
package com.elrebex.online13;

final class Audio71867_TrackInfoListener implements TrackInfoCallback {
    final Audio71867 audio;
    final AudioItem item;

    Audio71867_TrackInfoListener(Audio71867 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The title always comes from the item, whatever the metadata holds.
        audio.trackInfoTitle = this.item.title;
        // Without metadata the fields are blanked, so nothing from a previously shown track
        // remains.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is blanked whether or not metadata arrived, since TrackMetadata
        // supplies no value for it here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.refreshTrackInfoViews();
        // Set before showDialog(2) so the flag is already true when the dialog is created.
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoPopup();
        audio.showDialog(2);
        // Logged after dialog 2 is shown, with the label for the metadata path.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
