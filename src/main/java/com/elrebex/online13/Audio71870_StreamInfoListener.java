/*
 * Listener for one Audio71870 item's stream metadata lookup. A success forwards the item and the
 * result to showTrackInfo, and a failure records the message in lastBadHtml only for codes -3 and
 * -1.
 */
package com.elrebex.online13;

final class Audio71870_StreamInfoListener implements MetadataTask.AudioListener {
    final Audio71870 activity;
    final AudioItem trackItem;

    Audio71870_StreamInfoListener(Audio71870 audio, AudioItem audioItem) {
        activity = audio;
        this.trackItem = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streamMetadata) {
        activity.showTrackInfo(this.trackItem, streamMetadata);
    }

    /**
     * The message is kept only for codes -3 and -1; every other code is dropped.
     */
    @Override
    public final void onTrackError(String message, int errorCode) {
        // only these error codes keep the message
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // A later -3 or -1 failure replaces the stored message.
        activity.lastBadHtml = message;
    }
}
