package com.elrebex.online13;

/**
 * A Runnable used when a track's tags cannot be read. It removes dialog 3, clears the lookup and
 * sets the screen's fields to the item's title and description only. It then refreshes the views,
 * marks the info as showing, opens dialog 2 and logs the AssetFileDescriptor error label.
 */
final class Audio71877_TrackInfoFallback implements Runnable {
    final Audio71877 audio;
    final AudioItem item;

    Audio71877_TrackInfoFallback(Audio71877 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.dismissTrackInfoPopup();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        // The shoutcast field is emptied too, because this path has no stream status.
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
