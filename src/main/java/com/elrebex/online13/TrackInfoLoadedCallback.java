/*
 * Fills the owner's track-info fields from the AudioItem and the received metadata, refreshes the
 * views, marks track info as showing, opens the dialog and logs an Analytics event.
 */
package com.elrebex.online13;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

  final Audio71860 owner;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio71860 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackMetadata metadata) {
    owner.removeDialog(3);
    owner.hideLoadingIndicator();
    owner.trackInfoTitle = item.title;
    // A null metadata leaves artist, album and year empty instead of failing on the field reads.
    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
    Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
