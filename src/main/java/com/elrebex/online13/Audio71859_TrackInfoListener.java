/*
 * Callback for a tag-metadata read on one AudioItem. It fills the activity's shared track info
 * fields, refreshes the dialog views, shows dialog 2 and then logs a MediaMetadata analytics
 * event.
 */
package com.elrebex.online13;

final class Audio71859_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio71859 activity;
  final AudioItem item;

  Audio71859_TrackInfoListener(Audio71859 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is built from the fields set below.
    this.activity.removeDialog(3);
    // Clears the previous track's info through the method that calls clearTrackInfo.
    this.activity.disableMenuItems();
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata gives empty strings for artist, album and year.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Must run after every field is set, because the dialog is built from them before
    // showDialog(2).
    this.activity.setupTrackInfoDialog();
    this.activity.showingTrackInfo = true;
    // The popup is dismissed only after showingTrackInfo is set.
    this.activity.enableMenuItems();
    this.activity.showDialog(2);
    Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
