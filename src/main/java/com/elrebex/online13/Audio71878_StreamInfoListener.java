/*
 * Receives the result of a live-stream status lookup for one item. A loaded result goes with the
 * item to the owner's showTrackInfo. An error keeps its text in the owner's lastBadHtml only for
 * codes -3 and -1.
 */
package com.elrebex.online13;

final class Audio71878_StreamInfoListener implements MetadataTask.AudioListener {
	final Audio71878 owner;
	private final AudioItem item;

	Audio71878_StreamInfoListener(final Audio71878 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override public final void onTrackLoaded(final StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override public final void onTrackError(final String result, final int errorCode) {
		switch(errorCode) {
			// Only error codes -3 and -1 keep the returned text in lastBadHtml; all others are
			// ignored.
			case -3:
			case -1:
				owner.lastBadHtml = result;
				break;
			default:
				break;
		}
	}
}
