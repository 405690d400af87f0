/*
 * Runnable for the Audio71870 fallback path, holding the activity and the item whose info is
 * shown. It fills the track-info fields from the item alone, refreshes the views, opens dialog 2
 * and logs the error label.
 */
package com.elrebex.online13;

final class Audio71870_TrackInfoFallback implements Runnable {
    final Audio71870 activity;
    final AudioItem trackItem;

    Audio71870_TrackInfoFallback(Audio71870 audio, AudioItem audioItem) {
        activity = audio;
        this.trackItem = audioItem;
    }

    /**
     * Fallback that shows the track info with only title and description, clearing the other
     * fields left from earlier tracks.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Runs before the fields are filled, unlike Audio71870_TrackInfoListener, where it comes
        // just before showDialog(2).
        activity.dismissTrackInfoPopup();
        activity.trackInfoTitle = this.trackItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.trackItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The label marks that this dialog was reached through the error path.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
