/*
 * MetadataTask listener bound to one AudioItem of an Audio71854 screen; a -3 or -1 error keeps its
 * HTML in lastBadTrackInfoHtml.
 */
package com.elrebex.online13;

final class Audio71854_StreamInfoListener implements MetadataTask.AudioListener {
    final Audio71854 audio;
    final AudioItem item;

    Audio71854_StreamInfoListener(Audio71854 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata) {
        // Hands the metadata straight to showTrackInfo; this listener keeps nothing itself.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onTrackError(String html, int status) {
        // Other statuses leave that field unchanged, and a later -3 or -1 overwrites it.
        if (status == -3 || status == -1) {
            audio.lastBadTrackInfoHtml = html;
        }
    }
}
