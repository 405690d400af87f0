package com.elrebex.online13;

/**
 * Replaces dialog 3 with dialog 2 once metadata arrives. The fields are filled before showDialog
 * so the dialog can read them.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio71875 audio;
	final AudioItem item;
	
	TrackInfoMetadataCallback(final Audio71875 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final MediaMetadata metaData) {
		this.audio.removeDialog(3);
		Audio71875.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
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
		Audio71875.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio71875.access$5500(this.audio);
		this.audio.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
