/*
 * Runnable for the Audio71871 fallback path. It uses clearTrackInfoState, prepareTrackInfoDialog
 * and updateTrackInfoViews in place of the method names the other activities use.
 */
package com.elrebex.online13;

final class Audio71871_TrackInfoFallback implements Runnable {
	final Audio71871 outer;
	final AudioItem item;
	
	Audio71871_TrackInfoFallback(Audio71871 paramAudio71871, AudioItem paramAudioItem) {
		this.outer = paramAudio71871;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Fallback path: only the item's title and description are shown, and every metadata field
		// is blanked.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoState();
        // The dialog is prepared before the fields are filled, whereas
        // Audio71871_TrackInfoListener does this after updateTrackInfoViews.
        this.outer.prepareTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
		// Set before showDialog(2), as on the listener path.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
