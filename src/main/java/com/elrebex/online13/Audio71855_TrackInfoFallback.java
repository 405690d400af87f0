/*
 * Runnable for an Audio71855 screen that clears its track info state, dismisses the popup, writes
 * blank tag fields and refreshes the views before opening dialog 2.
 */
package com.elrebex.online13;

final class Audio71855_TrackInfoFallback implements Runnable {
	final Audio71855 outer;
	final AudioItem track;
	
	Audio71855_TrackInfoFallback(Audio71855 audio, AudioItem item) {
		outer = audio;
		track = item;
	}
	
	/**
	 * No metadata on this path: only title and description come from the track. The analytics
	 * label separates it from the metadata path.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.dismissTrackInfoPopup();
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		// The views are refreshed after every field is set and before dialog 2 opens.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
