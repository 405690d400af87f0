package com.elrebex.online13;

/**
 * Callback for a track's tag lookup. It removes dialog 3, resets the views and sets the owner's
 * fields. Title and description come from the item; artist, album and year come from the metadata.
 * It then updates the views, marks the info as showing, shows dialog 2 and logs the MediaMetadata
 * label.
 */
final class Audio71878_TrackInfoListener implements TrackInfoCallback {
	final Audio71878 owner;
	private final AudioItem item;

	Audio71878_TrackInfoListener(final Audio71878 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override public final void onTrackInfo(final TrackMetadata metadata) {
		// Dialog 3 is removed before the views are refilled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfoViews();
		// The title always comes from the item and not from the tags.
		owner.trackInfoTitle = item.title;
		// Missing metadata gives empty strings, so no values from an earlier track remain.
		if(metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, because this path carries no Shoutcast data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showTrackInfoLayout();
		owner.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
