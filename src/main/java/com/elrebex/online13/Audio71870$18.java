package com.elrebex.online13;

final class Audio71870$18 implements Runnable {
    final Audio71870 this$0;
    final AudioItem val$audioItem;

    Audio71870$18(Audio71870 audio, AudioItem audioItem) {
        this$0 = audio;
        this.val$audioItem = audioItem;
    }

    /**
     * Fallback that shows the track info with only title and description, clearing the other
     * fields left from earlier tracks.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.dismissTrackInfoPopup();
        this$0.trackInfoTitle = this.val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$audioItem.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label marks that this dialog was reached through the error path.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
