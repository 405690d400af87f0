/*
 * Callback for a tag-metadata read. It clears outer's track info and fills it from the item and,
 * when present, the metadata's artist, album and year. It then refreshes the views, dismisses the
 * popup and opens dialog 2.
 */
package com.elrebex.online13;

final class Audio71866_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio71866 outer;
  final AudioItem item;

  Audio71866_TrackInfoListener(Audio71866 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata result)
  {
    this.outer.removeDialog(3);
    outer.clearTrackInfo();
  
    String artist;
    String album;
    String year;
    
    outer.trackInfoTitle = this.item.title;
    // Null metadata gives empty strings for artist, album and year, so no value from an earlier
    // track shows.
    if (result != null)
    {
      outer.trackInfoArtist = result.artist;
      outer.trackInfoAlbum = result.album;
      outer.trackInfoYear = result.year;
    }
    else
    {
      artist = "";
      outer.trackInfoArtist = artist;
      album = "";
      outer.trackInfoAlbum = album;
      year = "";
      outer.trackInfoYear = year;
    }
    // Always cleared, whether or not metadata arrived.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = this.item.description;
    outer.refreshTrackInfoViews();
    // Set before savePlaybackState so the saved state includes it.
    outer.showingTrackInfo = true;
    outer.dismissTrackInfoPopup();
    outer.showDialog(2);
    Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
