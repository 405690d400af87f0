package com.elrebex.online13;

final class Audio71876$18
	implements Runnable
{

	Audio71876$18(Audio71876 audio, AudioItem i)
	{
		this$0 = audio;
		track = i;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.dismissTrackInfoPopup();
		this$0.trackInfoTitle = track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio71876 this$0;
	final AudioItem track;

}
