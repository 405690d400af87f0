/*
 * Runnable for an Audio71854 screen, used when a track's tags cannot be read; apart from the blank
 * tag fields it mirrors the metadata path.
 */
package com.elrebex.online13;

final class Audio71854_TrackInfoFallback implements Runnable {
    final Audio71854 audio;
    final AudioItem item;

    Audio71854_TrackInfoFallback(Audio71854 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback path: the dialog still opens, with only the item's title and description filled
        // in.
        audio.removeDialog(3);
        // Progress is hidden and the state reset before the fields are written; the metadata
        // listener resets only after writing them.
        audio.hideTrackInfoProgress();
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Called once every field holds its value.
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The event label tells this path apart from the MediaMetadata path.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
