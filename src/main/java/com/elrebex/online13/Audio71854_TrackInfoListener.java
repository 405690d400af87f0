/*
 * TrackInfoCallback for one item of an Audio71854 screen: the tag result and the item fill the
 * track info fields, after which the dialog is prepared, dialog 2 opens and the MediaMetadata
 * label is logged.
 */
package com.elrebex.online13;

final class Audio71854_TrackInfoListener implements TrackInfoCallback {
    final Audio71854 audio;
    final AudioItem item;

    Audio71854_TrackInfoListener(Audio71854 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed before the fields are filled, so it is gone whether or not metadata
        // arrived.
        audio.removeDialog(3);
        audio.hideTrackInfoProgress();
        // Title and description come from the item, whatever the tags hold.
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the metadata fields blank rather than null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path never sets a Shoutcast value, so any earlier one is cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All track info fields are set before the dialog is prepared and shown.
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        // The reset comes after the fields are filled, just before dialog 2 opens; the fallback
        // resets before filling them.
        audio.resetTrackInfoState();
        audio.showDialog(2);
        // Logged after showDialog(2) is called.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
