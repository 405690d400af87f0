/*
 * Per-item result listener for a metadata load. A success goes to the activity's showTrackInfo
 * with the captured item. A failure never shows anything, and for two status codes it only stores
 * the returned string in a field.
 */
package com.elrebex.online13;

/**
 * Listens for the result of loading data for the captured item, and hands the result to Audio71865
 * together with that item.
 */
final class Audio71865_StreamInfoListener implements MetadataTask.AudioListener {

    final Audio71865 activity;
    final AudioItem trackItem;

    Audio71865_StreamInfoListener(Audio71865 audio71865, AudioItem audioitem) {
        super();
        activity = audio71865;
        trackItem = audioitem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata loadresult) {
        activity.showTrackInfo(trackItem, loadresult);
    }

    @Override
    public final void onTrackError(String s, int i) {
        // Only status codes -3 and -1 keep the string, as lastBadHtml. Other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
        }
    }
}
