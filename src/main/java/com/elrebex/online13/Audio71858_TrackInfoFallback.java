/*
 * Runnable that shows dialog 2 for one AudioItem when its metadata cannot be read. It fills the
 * activity's shared track info fields from the item alone before the dialog opens.
 */
package com.elrebex.online13;

/**
 * Fallback when metadata cannot be read: dialog 2 is shown with only the item's title and
 * description.
 */
final class Audio71858_TrackInfoFallback implements Runnable  {
	final Audio71858 audio;
	final AudioItem trackItem;

	Audio71858_TrackInfoFallback(Audio71858 audio, AudioItem item) {
		this.audio = audio;
		trackItem = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it is not left open under dialog 2.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoView();
		audio.trackInfoTitle = trackItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = trackItem.description;
		audio.updateTrackInfoView();
		// The flag is set before showDialog(2), and nothing here resets it.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The event label distinguishes this path from the metadata path.
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
