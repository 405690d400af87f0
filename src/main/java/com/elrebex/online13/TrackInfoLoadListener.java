/*
 * Passes successfully loaded stream metadata to owner.showTrackInfo. On an error it stores the URL
 * in owner.last7Html for stream positions -3 and -1 only.
 */
package com.elrebex.online13;

/**
 * A listener for requesting/loading the metadata of an audio item.
 */
final class TrackInfoLoadListener implements MetadataTask.AudioListener
{
	Audio71861 owner;
	AudioItem audioItem;

	TrackInfoLoadListener(Audio71861 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackLoaded(StreamMetadata metadata)
	{
		owner.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onTrackError(String url, int overallStreamPosition)
	{
		// Any other position value leaves owner untouched.
		switch(overallStreamPosition)
		{
			case -3:
			case -1:
				owner.last7Html = url;
				break;
			default:
				break;
		}
	}
}
