package com.elrebex.online13;

/**
 * Fallback when metadata cannot be read. It shows dialog 2 with only the item's title and
 * description.
 */
final class Audio71875_TrackInfoFallback implements Runnable {
	final Audio71875 audio;
	final AudioItem item;
	
	Audio71875_TrackInfoFallback(final Audio71875 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.dismissTrackInfoPopup();
		this.audio.trackInfoTitle = this.item.title;
		// Cleared so values from an earlier track are not shown.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
