/*
 * Ties a metadata load to the AudioItem it was started for. A loaded result goes to showTrackInfo
 * with that item. On error, the text is saved in lastBadHtml only for codes -3 and -1.
 */
package com.elrebex.online13;

final class Audio71862_StreamInfoListener implements MetadataTask.AudioListener {
    final Audio71862 audio;
    final AudioItem item;

    Audio71862_StreamInfoListener(Audio71862 audio71862, AudioItem audioitem) {
        audio = audio71862;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streammetadata) {
        // Passes on the item captured when this listener was created.
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onTrackError(String s, int i) {
        // Only these two error codes keep the message
        if (-3 == i || -1 == i) {
            audio.lastBadHtml = s;
        }
    }
}
