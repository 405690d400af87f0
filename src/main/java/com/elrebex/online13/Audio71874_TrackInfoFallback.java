/*
 * Runnable for the Audio71874 fallback path. It resets the track-info fields, fills the title and
 * description from the item, refreshes the views and opens dialog 2 with the error label.
 */
package com.elrebex.online13;

final class Audio71874_TrackInfoFallback implements Runnable {

	Audio71874_TrackInfoFallback(Audio71874 audio, AudioItem audioItem) {
        this.outer = audio;
        item = audioItem;
	}

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Runs before any field is filled, unlike in Audio71874_TrackInfoListener.
        outer.dismissTrackInfoPopup();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
    final Audio71874 outer;
}
