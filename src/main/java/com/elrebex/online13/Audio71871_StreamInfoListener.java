/*
 * Forwards the stream metadata result for one item to Audio71871.showTrackInfo. On an error it
 * stores the URL string in lastBadHtml, but only for codes -3 and -1.
 */
package com.elrebex.online13;

final class Audio71871_StreamInfoListener implements MetadataTask.AudioListener {
	final Audio71871 outer;
	final AudioItem item;
	
	Audio71871_StreamInfoListener(Audio71871 paramAudio71871, AudioItem paramAudioItem) {
		this.outer = paramAudio71871;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackLoaded(StreamMetadata result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onTrackError(String urlString, int loadResultErrorCode) {
		// Only codes -3 and -1 record the URL. Every other error code is ignored.
		switch (loadResultErrorCode) {
		case -3:
		case -1:
			// Replaces any URL stored by an earlier failure.
			this.outer.lastBadHtml = urlString;
			break;
		}
	}
}
