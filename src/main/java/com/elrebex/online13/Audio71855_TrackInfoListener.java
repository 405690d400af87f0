/*
 * TrackInfoCallback for one track of an Audio71855 screen that turns a tag result into the track
 * info fields and opens dialog 2, logging the MediaMetadata label.
 */
package com.elrebex.online13;

final class Audio71855_TrackInfoListener implements TrackInfoCallback {
	final Audio71855 outer;
	final AudioItem track;
	
	Audio71855_TrackInfoListener(Audio71855 audio, AudioItem item) {
		outer = audio;
		track = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		outer.removeDialog(3);
		// Dialog 3 is removed and the old state cleared before any field is written.
		outer.clearTrackInfo();

		outer.trackInfoTitle = track.title;
		// Null metadata leaves empty strings, not null, in the artist, album and year fields.
		if(metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Tags carry no Shoutcast value, so it is blanked.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.dismissTrackInfoPopup();
		// Fields are filled before showDialog(2) so the dialog reads this track's values.
		outer.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
