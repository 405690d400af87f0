/*
 * Runnable for the Audio71872 fallback path. It resets the track-info fields, fills only the title
 * and description from the item, refreshes the views and opens dialog 2.
 */
package com.elrebex.online13;

final class Audio71872_TrackInfoFallback implements Runnable {
	
    Audio71872_TrackInfoFallback(Audio71872 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	final Audio71872 audio;
	final AudioItem item;
	
    @Override
    public final void run() {
      audio.removeDialog(3);
      audio.clearTrackInfo();
      // Runs before the fields are filled, unlike on the listener path.
      audio.dismissTrackInfoPopup();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
      // The error label separates this path from "MediaMetadata".
      Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
