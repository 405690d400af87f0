/*
 * Runnable that opens dialog 2 for one item when metadata cannot be read. It clears the shared
 * track info, dismisses the popup, and writes the item's title and description with every other
 * field blank. It then refreshes the views and logs the error analytics label.
 */
package com.elrebex.online13;

final class Audio71865_TrackInfoFallback implements Runnable {

    final Audio71865 activity;
    final AudioItem trackItem;

    Audio71865_TrackInfoFallback(Audio71865 audio71865, AudioItem audioitem) {
        super();
        activity = audio71865;
        trackItem = audioitem;
    }

    @Override
    public final void run() {
        // Same display as $17 but with only the item's title and description. Here access$5500
        // runs before the fields are filled.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.dismissTrackInfoPopup();
        activity.trackInfoTitle = trackItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = trackItem.description;
        activity.refreshTrackInfoViews();
        // The flag is set after the views are refreshed and before the dialog opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The analytics label marks this as the error path.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
