/*
 * Runnable that opens dialog 2 for one item whose metadata could not be read. It clears the
 * activity's track info and dismisses the popup before writing the fields, then refreshes the
 * views and logs the error analytics label.
 */
package com.elrebex.online13;

final class Audio71867_TrackInfoFallback implements Runnable {
    final Audio71867 audio;
    final AudioItem item;

    Audio71867_TrackInfoFallback(Audio71867 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when no metadata is available: only the item's title and description are shown,
        // and every other field is blanked.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.dismissTrackInfoPopup();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.refreshTrackInfoViews();
        // Set after the views are refreshed and before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
