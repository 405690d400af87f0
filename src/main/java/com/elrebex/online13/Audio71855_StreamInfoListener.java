/*
 * MetadataTask listener binding one AudioItem, track, to its Audio71855 screen, outer: loaded
 * metadata goes with that track to showTrackInfo, and onTrackError may keep its string in
 * lastBadHtml.
 */
package com.elrebex.online13;

final class Audio71855_StreamInfoListener implements MetadataTask.AudioListener {
	final Audio71855 outer;
	final AudioItem track;
	
	Audio71855_StreamInfoListener(Audio71855 audio, AudioItem item) {
		outer = audio;
		track = item;
	}
	
	@Override
	public final void onTrackLoaded(StreamMetadata metadata) {
		outer.showTrackInfo(track, metadata);
	}
	
	@Override
	public final void onTrackError(String exceptionName, int attemptCount) {
		// Only attempt counts -1 and -3 record the exception name in lastBadHtml; any other count
		// is ignored.
		switch (attemptCount) {
			case -1:
			case -3:
				// A later match overwrites the stored string.
				outer.lastBadHtml = exceptionName;
				break;
			default:
				break;
		}
	}
}
