/*
 * On a loaded result it calls showTrackInfo with the stored item. On error codes -3 and -1 it
 * stores the page text in lastBadHtml.
 */
package com.elrebex.online13;

/**
 * Forwards stream metadata for one item to the activity that created it.
 */
final class Audio71873_StreamInfoListener implements MetadataTask.AudioListener {

	Audio71873_StreamInfoListener(Audio71873 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	/**
	 * Both fields are final and set once in the constructor.
	 */
	final Audio71873 audio;
	final AudioItem item;

	@Override
	public final void onTrackLoaded(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onTrackError(String html, int responseCode) {
		// Only these codes keep the returned page
		switch(responseCode) {
		case -3: 
		case -1: 
			 // Any other code leaves lastBadHtml unchanged, including a page kept from earlier.
			 audio.lastBadHtml = html;
			 break;
		}
	}
}
