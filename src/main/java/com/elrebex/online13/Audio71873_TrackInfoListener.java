/*
 * Callback for Audio71873 that rewrites the track-info fields for one item from its title, its
 * description and any metadata. It then refreshes the views and opens dialog 2.
 */
package com.elrebex.online13;

final class Audio71873_TrackInfoListener implements TrackInfoCallback {

	Audio71873_TrackInfoListener(Audio71873 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	final Audio71873 audio;
	final AudioItem item;

	/**
	 * Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set before showing it.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year are set to empty strings instead of null.
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is blanked even when metadata is present.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		// Called after the flag is set and just before showDialog(2), whereas the fallback calls
		// it before filling the fields.
		audio.stopBlinking();
		audio.showDialog(2);
		// The label separates this path from the error fallback in Audio71873_TrackInfoFallback.
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
