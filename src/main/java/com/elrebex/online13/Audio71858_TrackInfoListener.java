/*
 * Callback for a tag-metadata read on one AudioItem. It writes title, artist, album, year and
 * description into the activity's shared track info fields, refreshes the view, marks the info as
 * showing, opens dialog 2 and logs the event to analytics.
 */
package com.elrebex.online13;

final class Audio71858_TrackInfoListener implements TrackInfoCallback {
	final Audio71858 audio;
	final AudioItem trackItem;

	Audio71858_TrackInfoListener(Audio71858 audio, AudioItem item) {
		this.audio = audio;
		trackItem = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Title and description always come from the item, whatever the metadata says.
		audio.trackInfoTitle = trackItem.title;
		// A null metadata object falls back to empty strings, so the view never gets null for
		// artist, album or year.
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";				
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = trackItem.description;
		audio.updateTrackInfoView();
		audio.showingTrackInfo = true;
		// Here prepareTrackInfoView runs after updateTrackInfoView, the reverse of the order in
		// the fallback runnable.
		audio.prepareTrackInfoView();
		audio.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
