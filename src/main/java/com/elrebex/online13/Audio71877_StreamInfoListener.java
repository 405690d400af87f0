/*
 * Receives the outcome of a live-stream status lookup for one item. Success hands the item and its
 * metadata to the screen's showTrackInfo. Failures with action -1 or -3 store the returned html in
 * the screen's lastBadHtml.
 */
package com.elrebex.online13;

final class Audio71877_StreamInfoListener implements MetadataTask.AudioListener {
    final Audio71877 audio;
    final AudioItem item;

    Audio71877_StreamInfoListener(Audio71877 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onTrackError(String html, int action) {
        // Only actions -1 and -3 keep the html; any other action leaves lastBadHtml unchanged.
        if (action != -3 && action != -1) {
            return;
        }
        this.audio.lastBadHtml = html;
    }
}
