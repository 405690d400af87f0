package com.elrebex.online13;

/**
 * A Runnable used when a track's tags cannot be read. It removes dialog 3 and resets the info
 * views, then sets the owner's fields to the item's title and description with the other fields
 * empty. It then updates the views, marks the info as showing and opens dialog 2.
 */
final class Audio71878_TrackInfoFallback implements Runnable {
	final Audio71878 owner;
	private final AudioItem item;

	Audio71878_TrackInfoFallback(final Audio71878 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override public final void run() {
		// Fallback that shows only the item's title and description, with every other field empty.
		owner.removeDialog(3);
		owner.clearTrackInfoViews();
		owner.showTrackInfoLayout();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// Analytics labels this path as an AssetFileDescriptor error.
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
