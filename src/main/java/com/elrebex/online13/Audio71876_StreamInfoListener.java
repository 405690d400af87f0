/*
 * Receives the result of a live-stream status lookup for one track. On success it passes the track
 * and its metadata to the screen's showTrackInfo; on some failures it keeps the error text in the
 * screen's lastBadHtml.
 */
package com.elrebex.online13;

final class Audio71876_StreamInfoListener implements MetadataTask.AudioListener
{
	Audio71876_StreamInfoListener(Audio71876 audio, AudioItem i)
	{
		activity = audio;
		track = i;
	}

	@Override
	public final void onTrackLoaded(StreamMetadata metaData)
	{
		activity.showTrackInfo(track, metaData);
	}

	@Override
	public final void onTrackError(String errorText, int origin)
	{
		// Only origins -3 and -1 record the error text. All other origins are ignored.
		switch(origin)
		{
			case -3: 
			case -1: 
				activity.lastBadHtml = errorText;
				break;
		}
	}

	final Audio71876 activity;
	final AudioItem track;
}
