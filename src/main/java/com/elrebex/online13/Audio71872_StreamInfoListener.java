/*
 * Per-item listener for the Audio71872 stream metadata lookup. A loaded result goes to
 * showTrackInfo with the stored item, and a failure with code -3 or -1 saves its text in
 * lastBadHtml.
 */
package com.elrebex.online13;

final class Audio71872_StreamInfoListener implements MetadataTask.AudioListener  {
	
    Audio71872_StreamInfoListener(Audio71872 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Declared after the constructor, but final and assigned only there.
	 */
	final Audio71872 audio;
	final AudioItem item;
	
    @Override
    public final void onTrackLoaded(StreamMetadata result) {
    	audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onTrackError(String text, int errorCode) {
      // Only the error codes -3 and -1 keep the failure text
      switch (errorCode) {
        case -3:
        case -1:
          // Other codes leave lastBadHtml unchanged, so it keeps the text of the most recent -3 or
          // -1 failure.
          audio.lastBadHtml = text;
        	break;
        default:
          break;
      }
    }
}
