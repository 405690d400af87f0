/*
 * Runnable that opens dialog 2 for one AudioItem when no metadata could be read. It builds the
 * shared track info fields from the item's title and description only.
 */
package com.elrebex.online13;

final class Audio71859_TrackInfoFallback
  implements Runnable
{
  final Audio71859 activity;
  final AudioItem item;

  Audio71859_TrackInfoFallback(Audio71859 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  /**
   * Fallback path that shows the dialog with only title and description, logged under its own
   * analytics label.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Together with the next call, this clears the track info and dismisses the popup before any
    // field is written.
    this.activity.disableMenuItems();
    this.activity.enableMenuItems();
    this.activity.trackInfoTitle = this.item.title;
    // Cleared so no values from a previously shown track remain.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The views are refreshed only after every field is set.
    this.activity.setupTrackInfoDialog();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
