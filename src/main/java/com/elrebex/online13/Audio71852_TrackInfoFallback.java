/*
 * Runnable that resets the screen's track info state, fills it from the item alone, refreshes the
 * views and then opens dialog 2, logging a fallback label to Analytics.
 */
package com.elrebex.online13;

/**
 * Used when no metadata can be read. Shows dialog 2 with only the item's title and description,
 * replacing dialog 3.
 */
final class Audio71852_TrackInfoFallback
implements Runnable
{
	
	final Audio71852 audio;
	final AudioItem item;
	
	Audio71852_TrackInfoFallback(Audio71852 activity, AudioItem audioitem)
	{
		audio = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.dismissTrackInfoPopup();
		audio.trackInfoTitle = item.title;
		// Blanking these keeps values from an earlier track from showing.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
