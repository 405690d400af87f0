package com.elrebex.online13;

/**
 * Fills the track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio71856$17
        implements TrackInfoCallback
{
    final Audio71856 this$0;
    final AudioItem item;

    Audio71856$17(Audio71856 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are blanked so that values from an earlier
        // track do not remain.
        if (metadata != null)
        {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.refreshTrackInfoViews();
        // The flag is set before showDialog so it is already true when dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.dismissTrackInfoPopup();
        this.this$0.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
