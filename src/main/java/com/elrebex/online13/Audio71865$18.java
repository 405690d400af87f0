package com.elrebex.online13;

final class Audio71865$18 implements Runnable {

    final Audio71865 this$0;
    final AudioItem val$item;

    Audio71865$18(Audio71865 audio71865, AudioItem audioitem) {
        super();
        this$0 = audio71865;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Same display as $17 but with only the item's title and description. Here access$5500
        // runs before the fields are filled.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.dismissTrackInfoPopup();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The analytics label marks this as the error path.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
