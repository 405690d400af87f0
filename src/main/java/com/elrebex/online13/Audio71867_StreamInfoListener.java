/*
 * Per-item listener for a metadata load. On success the captured item and the result go to the
 * activity's showTrackInfo, so the info is shown for the item the load was started for. On error
 * no dialog is opened.
 */
package com.elrebex.online13;

final class Audio71867_StreamInfoListener implements MetadataTask.AudioListener {
    final Audio71867 audio;
    final AudioItem item;

    Audio71867_StreamInfoListener(Audio71867 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onTrackError(String description, int code) {
        // Only codes -3 and -1 store the description for the track info view; every other code is
        // ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = description;
                break;
            default:
                break;
        }
    }
}
