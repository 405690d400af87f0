/*
 * Callback for Audio71868 that runs when track metadata arrives for one item. It clears the old
 * values, fills artist, album and year from the metadata or with empty strings, refreshes the
 * fields and opens dialog 2. It reaches the activity through Audio71868's static helpers rather
 * than through the instance methods.
 */
package com.elrebex.online13;

final class Audio71868_TrackInfoListener implements TrackInfoCallback {
    final Audio71868 audio;
    final AudioItem item;

    Audio71868_TrackInfoListener(Audio71868 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        Audio71868.resetTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata yields empty strings instead of nulls. The title and description always
        // come from the item, and the shoutcast field is always cleared.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Fields are filled before prepareTrackInfoDialog and showDialog(2), after dialog 3 was
        // removed and the track info was reset.
        Audio71868.updateTrackInfoFields(this.audio);
        // The flag is true before the dialog is prepared and shown.
        this.audio.showingTrackInfo = true;
        Audio71868.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
        // Logged with the "MediaMetadata" label, unlike the error label the fallback uses.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
