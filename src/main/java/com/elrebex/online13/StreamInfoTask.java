/*
 * doInBackground opens the first url with MediaMetadataRetriever and reads its tags through
 * TrackMetadata.read. onPostExecute then hands the result to the callback on the main thread. The
 * result is null when the source cannot be opened or read.
 */
package com.elrebex.online13;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on a web server by its url.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the overload meant for network sources. Only urls[0] is
            // ever read.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release is declared to throw IOException, so the finally swallows it and keeps the
            // result already chosen.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
