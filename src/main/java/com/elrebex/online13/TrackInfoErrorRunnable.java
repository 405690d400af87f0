/*
 * Builds the track-info display from the AudioItem alone, clearing artist, album, year and
 * shoutcast text, then shows the dialog and logs the error path to Analytics.
 */
package com.elrebex.online13;

final class TrackInfoErrorRunnable implements Runnable {

  final Audio71860 owner;
  final AudioItem item;

  TrackInfoErrorRunnable(Audio71860 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    owner.hideLoadingIndicator();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // All fields are assigned before this call so the views show the new values.
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
