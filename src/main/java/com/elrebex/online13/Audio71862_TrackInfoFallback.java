/*
 * Runnable that opens dialog 2 for an item whose metadata could not be read. It fills the shared
 * track info fields from the item alone and logs the error path to analytics.
 */
package com.elrebex.online13;

final class Audio71862_TrackInfoFallback implements Runnable {
    final Audio71862 audio;
    final AudioItem item;

    Audio71862_TrackInfoFallback(Audio71862 audio71862, AudioItem audioitem) {
        audio = audio71862;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here the popup is dismissed before the fields are written, while the metadata listener
        // dismisses it after.
        audio.dismissTrackInfoPopup();
        // The same display as with loaded metadata, but artist, album and year are always blank.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The label tells this path apart from the metadata path in analytics.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
