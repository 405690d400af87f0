/*
 * TrackInfoCallback through which the Audio71856 screen receives a tag result; it writes the
 * fields, refreshes the views, dismisses the popup, opens dialog 2 and logs the MediaMetadata
 * label.
 */
package com.elrebex.online13;

/**
 * Fills the track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio71856_TrackInfoListener
        implements TrackInfoCallback
{
    final Audio71856 activity;
    final AudioItem item;

    Audio71856_TrackInfoListener(Audio71856 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        this.activity.removeDialog(3);
        // The old state is cleared before the new values are written.
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are blanked so that values from an earlier
        // track do not remain.
        if (metadata != null)
        {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Tag results have no Shoutcast value, so it is blanked.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // The views are refreshed only after all six fields are set.
        this.activity.refreshTrackInfoViews();
        // The flag is set before showDialog so it is already true when dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        // The popup is dismissed after the flag is set and before dialog 2 opens.
        this.activity.dismissTrackInfoPopup();
        this.activity.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
