/*
 * Fills the owner's track-info fields from the audio item and, when present, from the metadata,
 * then shows dialog 2 in place of dialog 3 and logs an analytics event.
 */
package com.elrebex.online13;

/**
 * A callback that receives the metadata of a track and displays it.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback
{
	Audio71861 owner;
	AudioItem audioItem;

	TrackInfoReadyCallback(Audio71861 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = audioItem.title;

		// A null metadata still produces a dialog, with the artist, album and year shown as empty
		// strings rather than left with old values.
		if(metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blanked on this path, and the description always comes
		// from the audio item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackTrackerEvent(
			"Audio",
			"Show Track Info",
			"MediaMetadata");
	}
}
