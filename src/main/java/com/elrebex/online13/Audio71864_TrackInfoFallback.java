/*
 * Runnable that opens dialog 2 for one AudioItem whose metadata could not be read. It clears the
 * shared track info, dismisses the popup, writes the item's title and description with the other
 * fields blank, refreshes the views and logs the error label.
 */
package com.elrebex.online13;

final class Audio71864_TrackInfoFallback implements Runnable
{
    final Audio71864 audio;
    final AudioItem item;

    Audio71864_TrackInfoFallback( Audio71864 audio,  AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This is the fallback without metadata. Unlike the metadata path, dismissTrackInfoPopup runs before
        // the fields are set.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.dismissTrackInfoPopup();
        this.audio.trackInfoTitle = this.item.title;
        // Only the title and description come from the item, and all other fields are blank.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        // The flag is set just before showDialog(2), after the views are refreshed.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
