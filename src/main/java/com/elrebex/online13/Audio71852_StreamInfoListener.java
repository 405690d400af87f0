/*
 * Ties one AudioItem to its Audio71852 screen for a MetadataTask: loaded stream metadata is shown
 * for that item, and an error's HTML may be stored on the screen.
 */
package com.elrebex.online13;

/**
 * Receives metadata results for one audio item.
 */
final class Audio71852_StreamInfoListener implements MetadataTask.AudioListener
{
	final Audio71852 audio;
	final AudioItem item;
	
	Audio71852_StreamInfoListener(Audio71852 activity, AudioItem audioitem)
	{
		audio = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(StreamMetadata streammetadata)
	{
		audio.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onTrackError(String badHtml, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
		// ignored.
		switch(errorCode)
		{
		case -3: 
		case -1: 
			audio.lastBadHtml = badHtml;
			break;
		}
	}
}
