/*
 * Callback for a tag-metadata read on one AudioItem. It replaces the activity's shared track info
 * with the item's title and description, plus the metadata's artist, album and year when present.
 * It then refreshes the views, dismisses the popup and opens dialog 2.
 */
package com.elrebex.online13;

final class Audio71864_TrackInfoListener implements TrackInfoCallback
{
    final Audio71864 audio;
    final AudioItem item;

    Audio71864_TrackInfoListener( final Audio71864 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        // Dialog 3 is removed before anything else so it never stays open under dialog 2.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year are set to empty strings rather than left over
        // from a previous track.
        if(metadata != null)
        {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // This is always cleared on this path, so no earlier value is shown.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        // This is set before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        this.audio.dismissTrackInfoPopup();
        this.audio.showDialog(2);
        // The MediaMetadata label separates this path from the error label used by the fallback.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
        return;
    }
}
