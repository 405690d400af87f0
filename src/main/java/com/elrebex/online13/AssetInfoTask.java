/*
 * Background task that reads a track's tags from a slice of a packed asset and, in onPostExecute,
 * passes the result, or null on failure, to the callback given at construction.
 */
package com.elrebex.online13;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its offset and length pick the track's bytes out
            // of the file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and the failure path; an IOException from closing is
            // swallowed.
            try {
                retriever.release();
                files[0].close();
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
