/*
 * Runnable that opens dialog 2 for one item when its metadata cannot be read. It resets the shared
 * track info, prepares the dialog, writes only title and description, and then refreshes the
 * views.
 */
package com.elrebex.online13;

/**
 * Fallback that shows only the item's title and description when no metadata can be read.
 */
final class Audio71863_TrackInfoFallback implements Runnable {
    final Audio71863 outer;
    final AudioItem item;

    Audio71863_TrackInfoFallback(Audio71863 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Every other field is cleared, so nothing from an earlier track remains.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are written, but in the metadata
        // listener it runs after them.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
