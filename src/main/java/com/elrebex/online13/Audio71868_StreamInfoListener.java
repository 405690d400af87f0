/*
 * Receives the stream metadata result for one item. A success hands the item and the metadata to
 * Audio71868.showTrackInfo, and a failure with code -3 or -1 stores the file string in
 * lastBadHtml.
 */
package com.elrebex.online13;

final class Audio71868_StreamInfoListener implements MetadataTask.AudioListener {
    final Audio71868 audio;
    final AudioItem item;

    Audio71868_StreamInfoListener(Audio71868 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streamMetadata) {
        this.audio.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onTrackError(String audioFile, int error) {
        // Only error codes -3 and -1 record the file in lastBadHtml. Every other code is ignored.
        if (error != -3 && error != -1) {
            return;
        }
        // Overwrites any value stored by an earlier failure.
        this.audio.lastBadHtml = audioFile;
    }
}
