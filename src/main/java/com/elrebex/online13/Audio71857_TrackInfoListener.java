/*
 * TrackInfoCallback for one item of an Audio71857 screen: it removes dialog 3, clears the state,
 * writes the item and tag values into the fields, populates the views, prepares the dialog and
 * opens dialog 2, then logs MediaMetadata.
 */
package com.elrebex.online13;

final class Audio71857_TrackInfoListener implements TrackInfoCallback {
        final Audio71857 owner;
        final AudioItem item;

        Audio71857_TrackInfoListener(final Audio71857 audio, final AudioItem val) {
            super();
            owner = audio;
            item = val;
        }

        @Override
        public final void onTrackInfo(final TrackMetadata metadata) {
            // Dialog 3 is removed before dialog 2 is shown, so the two are never shown together.
            owner.removeDialog(3);
            // Clearing comes before any field is written.
            owner.clearTrackInfoState();
            // Title and description always come from the item, never from the tags.
            owner.trackInfoTitle = item.title;
            // Null metadata leaves artist, album and year as empty strings, so populateTrackInfo
            // never sees null values for them.
            if (null != metadata) {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Shoutcast is always empty on this path.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Populates the views from the six fields just written.
            owner.populateTrackInfo();
            // The flag is set before the dialog is prepared and shown.
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
            // Logged only after dialog 2 has been requested.
            Analytics.trackTrackerEvent("Audio",
                                        "Show Track Info",
                                        "MediaMetadata");
        }

}
