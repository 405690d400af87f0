/*
 * Runnable that opens dialog 2 for an item whose metadata cannot be read. It clears outer's track
 * info and dismisses the popup, then fills only title and description and logs the error label to
 * analytics.
 */
package com.elrebex.online13;

final class Audio71866_TrackInfoFallback
  implements Runnable
{
  final Audio71866 outer;
  final AudioItem item;

  Audio71866_TrackInfoFallback(Audio71866 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.dismissTrackInfoPopup();
    outer.trackInfoTitle = this.item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = this.item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
