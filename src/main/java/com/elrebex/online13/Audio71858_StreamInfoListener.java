/*
 * Receives the outcome of a metadata load for one AudioItem. Success hands that item and the
 * metadata to the activity's showTrackInfo, and failure at most records the error text on the
 * activity.
 */
package com.elrebex.online13;

/**
 * Listener bound to one item. Loaded info is shown for that item.
 */
final class Audio71858_StreamInfoListener implements MetadataTask.AudioListener {
	final Audio71858 audio;
	final AudioItem trackItem;

	Audio71858_StreamInfoListener(Audio71858 audio, AudioItem item) {
		this.audio = audio;
		trackItem = item;
	}

	@Override
	public final void onTrackLoaded(StreamMetadata metadata) {
		audio.showTrackInfo(trackItem, metadata);
	}

	@Override
	public final void onTrackError(String html, int status) {
		// Only statuses -3 and -1 keep the HTML in lastBadHtml. Any other error changes nothing.
		if(status == -3 || status == -1) {
			audio.lastBadHtml = html;
		}
	}

}
