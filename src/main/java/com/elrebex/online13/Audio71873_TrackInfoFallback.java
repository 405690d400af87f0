/*
 * Runnable that holds an Audio71873 and one item, and on the fallback path shows dialog 2 with
 * track info taken from the item only.
 */
package com.elrebex.online13;

final class Audio71873_TrackInfoFallback implements Runnable {

	Audio71873_TrackInfoFallback(Audio71873 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	final Audio71873 audio;
	final AudioItem item;

	/**
	 * Fallback when the track details could not be read. It shows only the item's title and
	 * description, with the other fields empty.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// stopBlinking stands where the other activities call dismissTrackInfoPopup, and it runs
		// before the fields are filled.
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The label marks this as the fallback path.
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
