/*
 * Per-item listener for the Audio71874 stream metadata lookup. A loaded result goes to
 * showTrackInfo, and error codes -3 and -1 store the response body in lastBadHtml.
 */
package com.elrebex.online13;

final class Audio71874_StreamInfoListener implements MetadataTask.AudioListener {

	Audio71874_StreamInfoListener(Audio71874 audio, AudioItem audioItem) {
        this.outer = audio;
        item = audioItem;
	}

    @Override
    public final void onTrackLoaded(StreamMetadata shoutcast) {
        outer.showTrackInfo(item, shoutcast);
    }

    @Override
    public final void onTrackError(String body, int errorCode) {
        // Only codes -3 and -1 keep the response body in lastBadHtml; all other codes are ignored.
        switch(errorCode) {
            case -3: 
            case -1: 
                outer.lastBadHtml = body;
                break;
        }
    }

    /**
     * Declared after the methods, but final and assigned once in the constructor.
     */
    final AudioItem item;
    final Audio71874 outer;
}
