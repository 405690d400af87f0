/*
 * Per-item listener for a metadata load. The item is fixed at construction, so a result is always
 * shown against the item the request was made for. Error text is kept only for the two codes
 * handled in onTrackError.
 */
package com.elrebex.online13;

/**
 * Shows the loaded stream metadata for item on outer.
 */
final class Audio71863_StreamInfoListener implements MetadataTask.AudioListener {
    final Audio71863 outer;
    final AudioItem item;

    Audio71863_StreamInfoListener(Audio71863 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onTrackError(String response, int code) {
        // Only codes -3 and -1 keep the response text in outer.lastBadHtml. -2 and every other
        // code are ignored.
        switch(code) {
            case -3:
            case -1:
                outer.lastBadHtml = response;
                break;
            case -2:
            default:
        }

    }
}
