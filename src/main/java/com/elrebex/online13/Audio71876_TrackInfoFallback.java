/*
 * A Runnable for a track whose tags could not be read. It removes dialog 3, resets the lookup
 * state and fills only the item's title and description, with every other field empty. It then
 * shows dialog 2 and logs the AssetFileDescriptor error label.
 */
package com.elrebex.online13;

final class Audio71876_TrackInfoFallback
	implements Runnable
{

	Audio71876_TrackInfoFallback(Audio71876 audio, AudioItem i)
	{
		activity = audio;
		track = i;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.dismissTrackInfoPopup();
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio71876 activity;
	final AudioItem track;

}
