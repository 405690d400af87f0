/*
 * Callback for Audio71872 that removes dialog 3, refills the track-info fields from the item and
 * the metadata, refreshes the views and opens dialog 2.
 */
package com.elrebex.online13;

final class Audio71872_TrackInfoListener implements TrackInfoCallback {
	
    Audio71872_TrackInfoListener(Audio71872 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	final Audio71872 audio;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
      audio.removeDialog(3);
      audio.clearTrackInfo();
      audio.trackInfoTitle = item.title;
      // Null metadata leaves the artist, album and year as empty strings, not nulls.
      if (metadata != null) {
        audio.trackInfoArtist = metadata.artist;
        audio.trackInfoAlbum = metadata.album;
        audio.trackInfoYear = metadata.year;
      } else {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoViews();
      // The flag is set before dismissTrackInfoPopup and showDialog(2) run.
      audio.showingTrackInfo = true;
      audio.dismissTrackInfoPopup();
      audio.showDialog(2);
      Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
