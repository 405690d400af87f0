package com.elrebex.online13;

/**
 * Fallback when metadata cannot be read: dialog 2 is shown with only the item's title and
 * description.
 */
final class Audio71858$18 implements Runnable  {
	final Audio71858 audio;
	final AudioItem val$item;

	Audio71858$18(Audio71858 audio, AudioItem item) {
		this.audio = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoView();
		audio.trackInfoTitle = val$item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;
		audio.updateTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The event label distinguishes this path from the metadata path.
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
