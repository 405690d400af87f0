/*
 * Callback for a tag-metadata read. It resets outer's track info and writes the item's title and
 * description and any metadata artist, album and year. It then refreshes the views, sets
 * showingTrackInfo, prepares the dialog, shows dialog 2 and logs the MediaMetadata analytics
 * event.
 */
package com.elrebex.online13;

/**
 * Shows the track info dialog for item, using metadata when available.
 */
final class Audio71863_TrackInfoListener implements TrackInfoCallback {
    final Audio71863 outer;
    final AudioItem item;

    Audio71863_TrackInfoListener(Audio71863 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never displayed together.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year blank, so values from an earlier track never
        // show through.
        if(metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // The Shoutcast field is blanked on every call, with or without metadata.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        // All fields are set before the views are refreshed, so the dialog shows this track only.
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        // The dialog is prepared only after the fields and showingTrackInfo are set.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
