package com.elrebex.online13;

/**
 * The fallback when no metadata can be read. It shows the item's title and description with every
 * other field blank.
 */
final class Audio71856$18
        implements Runnable
{
    final Audio71856 this$0;
    final AudioItem item;

    Audio71856$18(Audio71856 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.dismissTrackInfoPopup();
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // This event label tells this fallback apart from the metadata path.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
