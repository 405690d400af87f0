/*
 * Callback for a track's tag lookup. It replaces dialog 3 with dialog 2 and fills the screen's
 * track info fields from the item's title and description. It adds the artist, album and year from
 * the metadata when any was found, and logs the lookup under the MediaMetadata label.
 */
package com.elrebex.online13;

final class Audio71876_TrackInfoListener implements TrackInfoCallback
{
	Audio71876_TrackInfoListener(Audio71876 audio, AudioItem i)
	{
		activity = audio;
		track = i;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// The title always comes from the item and never from the tags.
		activity.trackInfoTitle = track.title;
		// Without metadata the artist, album and year are blanked, so values from a previously
		// shown track do not carry over.
		if(trackMetadata != null)
		{
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for a track.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.refreshTrackInfoViews();
		// The flag is set before dialog 2 is shown, after dialog 3 has been removed.
		activity.showingTrackInfo = true;
		activity.dismissTrackInfoPopup();
		activity.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio71876 activity;
	final AudioItem track;
}
