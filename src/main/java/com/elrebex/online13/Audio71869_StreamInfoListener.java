/*
 * Passes one item's stream metadata result on to Audio71869. A successful load goes to
 * showTrackInfo with the stored item, and codes -3 and -1 save the error string on the activity.
 */
package com.elrebex.online13;

/** Listener that shows the track info once the result has been delivered. */
final class Audio71869_StreamInfoListener implements MetadataTask.AudioListener {
	final Audio71869				owner;
	final AudioItem 				track;
	
	Audio71869_StreamInfoListener(Audio71869 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	/** Displays the track info for the delivered result. */
	@Override
	public final void onTrackLoaded(StreamMetadata loadResult) {
		owner.showTrackInfo(track, loadResult);
	}

	/** Keeps the message for the status codes -3 and -1. */
	@Override
	public final void onTrackError(String errorMessage, int status) {
		// The alias only renames the parameter; the string is neither parsed nor changed.
		final String url = errorMessage;
		// The message is stored in owner.lastBadHtml unchanged. Any other status leaves that field
		// as it was.
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;

		}
	}
}
