/*
 * Fills the host screen's track-info fields from a track's title and description and any supplied
 * metadata, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.elrebex.online13;

final class TrackInfoMetadataCallback implements TrackInfoCallback {
	final Audio71875 audio;
	final AudioItem item;
	
	TrackInfoMetadataCallback(final Audio71875 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metaData) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// Null metadata blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (metaData != null) {
			this.audio.trackInfoArtist = metaData.artist;
			this.audio.trackInfoAlbum = metaData.album;
			this.audio.trackInfoYear = metaData.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.dismissTrackInfoPopup();
		this.audio.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
