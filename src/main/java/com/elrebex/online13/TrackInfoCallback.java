/*
 * A one-method callback that StreamInfoTask calls from onPostExecute.
 */
package com.elrebex.online13;

/**
 * Receives the tags read for the track info dialog; null when the file could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata trackMetadata);
}
