/*
 * Runnable for the Audio71868 fallback path. It resets the activity's track-info fields, fills
 * only the title and description from the item, opens dialog 2 and logs the error label.
 */
package com.elrebex.online13;

final class Audio71868_TrackInfoFallback implements Runnable {
    final Audio71868 audio;
    final AudioItem item;

    Audio71868_TrackInfoFallback(Audio71868 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This shows item title and description only, with the other fields blank. Unlike the
        // metadata path, prepareTrackInfoDialog runs here before the fields are filled.
        this.audio.removeDialog(3);
        Audio71868.resetTrackInfo(this.audio);
        Audio71868.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        // Shoutcast is blanked like the other fields the item cannot supply.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio71868.updateTrackInfoFields(this.audio);
        // Set before showDialog(2), as in Audio71868_TrackInfoListener.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // The "Error (AssetFileDescriptor)" label separates this path from "MediaMetadata" in
        // analytics.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
