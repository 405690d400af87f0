/*
 * Clears dialog 3 and shows dialog 2 using only the audio item's title and description, with the
 * artist, album, year and shoutcast fields blanked. It then logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.elrebex.online13;

/**
 * A Runnable encapsulating a fallback method for displaying track info.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
	Audio71861 owner;
	AudioItem audioItem;

	TrackInfoFallbackRunnable(Audio71861 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// The views are refreshed only after every field is set, and the showing flag is set
		// before the dialog opens.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackTrackerEvent(
			"Audio",
			"Show Track Info",
			"Error (AssetFileDescriptor)");
	}
}
