/*
 * Runnable used by an Audio71856 screen; it takes the same steps as the metadata listener but
 * writes blank tag fields and logs a different Analytics label.
 */
package com.elrebex.online13;

/**
 * The fallback when no metadata can be read. It shows the item's title and description with every
 * other field blank.
 */
final class Audio71856_TrackInfoFallback
        implements Runnable
{
    final Audio71856 activity;
    final AudioItem item;

    Audio71856_TrackInfoFallback(Audio71856 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Dialog 3 is removed, the state cleared and the popup dismissed before any field is set;
        // the metadata listener dismisses the popup only after refreshing the views.
        this.activity.dismissTrackInfoPopup();
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // This event label tells this fallback apart from the metadata path.
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
