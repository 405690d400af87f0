/*
 * Runnable for the Audio71869 error path. It clears the track-info fields, fills the title and
 * description from the stored item, refreshes the views and opens dialog 2.
 */
package com.elrebex.online13;

/**
 * Fallback that shows only the title and description, with no metadata.
 */
final class Audio71869_TrackInfoFallback implements Runnable {
    final Audio71869 owner;
    final AudioItem track;

    Audio71869_TrackInfoFallback(Audio71869 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    /**
     * Displays the basic track information (title and description) without any metadata.
     */
    @Override
    public void run() {
        owner.removeDialog(3);
        // Reset track description fields.
        owner.clearTrackInfo();
        // Here dismissTrackInfoPopup runs before the fields are filled, whereas
        // Audio71869_TrackInfoListener calls it just before showDialog(2).
        owner.dismissTrackInfoPopup();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Update track description fields
        owner.refreshTrackInfoViews();

        // Set before showDialog(2), so the flag is already true when the dialog opens.
        owner.showingTrackInfo = true;
        // Show track information
        owner.showDialog(2);
        // This label marks the fallback path, apart from "MediaMetadata".
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
