package com.elrebex.online13;

final class Audio71855$16 implements StreamMetadataReader.Listener {
	final Audio71855 outer;
	final AudioItem track;
	
	Audio71855$16(Audio71855 audio, AudioItem item) {
		outer = audio;
		track = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		Audio71855.access$3300(outer, track, metadata);
	}
	
	@Override
	public final void onError(String exceptionName, int attemptCount) {
		// Only attempt counts -1 and -3 record the exception name in lastBadHtml; any other count
		// is ignored.
		switch (attemptCount) {
			case -1:
			case -3:
				outer.lastBadHtml = exceptionName;
				break;
			default:
				break;
		}
	}
}
