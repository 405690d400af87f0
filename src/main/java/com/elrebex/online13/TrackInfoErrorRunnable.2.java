package com.elrebex.online13;

/**
 * Fallback when metadata cannot be read. It shows dialog 2 with only the item's title and
 * description.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio71875 audio;
	final AudioItem item;
	
	TrackInfoErrorRunnable(final Audio71875 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio71875.access$5300(this.audio);
		Audio71875.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// Cleared so values from an earlier track are not shown.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio71875.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
