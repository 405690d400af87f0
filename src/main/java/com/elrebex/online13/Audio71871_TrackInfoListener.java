/*
 * Callback for Audio71871 that fills the track-info fields for one item from its title, its
 * description and any returned metadata. It then updates the views and opens dialog 2 with a
 * "MediaMetadata" event.
 */
package com.elrebex.online13;

final class Audio71871_TrackInfoListener implements TrackInfoCallback {
	final Audio71871 outer;
	final AudioItem item;
	
	Audio71871_TrackInfoListener(Audio71871 paramAudio71871, AudioItem paramAudioItem) {
		this.outer = paramAudio71871;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Old track-info state is cleared before this item's fields are filled, so the views
		// updated below cannot show values left from an earlier item.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoState();
		this.outer.trackInfoTitle = this.item.title;
		// Null metadata gives an empty artist, album and year rather than nulls.
		if (metadata != null) {
			this.outer.trackInfoArtist = metadata.artist;
			this.outer.trackInfoAlbum = metadata.album;
			this.outer.trackInfoYear = metadata.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		// Runs after the flag is set and the views are updated, just before the dialog is shown.
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
