/*
 * TrackInfoCallback that takes the tag result for one item, copies it with the item's title and
 * description into the screen's track info fields, refreshes the views and opens dialog 2.
 */
package com.elrebex.online13;

/**
 * Fills the track info fields from media metadata and shows dialog 2 in place of dialog 3.
 */
final class Audio71852_TrackInfoListener implements TrackInfoCallback
{

	final Audio71852 audio;
	final AudioItem item;

	Audio71852_TrackInfoListener(Audio71852 activity, AudioItem audioitem)
	{
		audio = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty. The title and description always come
		// from the item.
		if(trackmetadata != null)
		{
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Tag results carry no Shoutcast value, so any value from an earlier stream is cleared.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		// The flag and the refreshed views are in place before dialog 2 opens.
		audio.showingTrackInfo = true;
		audio.dismissTrackInfoPopup();
		audio.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
