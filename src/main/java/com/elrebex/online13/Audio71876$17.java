package com.elrebex.online13;

final class Audio71876$17 implements TrackInfoCallback
{
	Audio71876$17(Audio71876 audio, AudioItem i)
	{
		this$0 = audio;
		track = i;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = track.title;
		// Without metadata the artist, album and year are blanked, so values from a previously
		// shown track do not carry over.
		if(trackMetadata != null)
		{
			this$0.trackInfoArtist = trackMetadata.artist;
			this$0.trackInfoAlbum = trackMetadata.album;
			this$0.trackInfoYear = trackMetadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for a track.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		this$0.refreshTrackInfoViews();
		// The flag is set before dialog 2 is shown, after dialog 3 has been removed.
		this$0.showingTrackInfo = true;
		this$0.dismissTrackInfoPopup();
		this$0.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio71876 this$0;
	final AudioItem track;
}
