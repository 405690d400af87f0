package com.elrebex.online13;

/**
 * Holds the listener that a live stream's track info lookup ({@link StreamMetadataTask}) reports
 * to.
 */
final class MetadataTask {

    private MetadataTask() {
    }

    /**
     * Told the stream server's figures, or why they could not be had. After an error the task
     * still reports an empty result through onTrackLoaded, so the caller can show the item alone.
     */
    interface AudioListener {

        void onTrackLoaded(StreamMetadata metadata);

        /**
         * @param badHtml the stream URL whose status page failed
         * @param errorCode -1 for a page that is no status page, -2 for a server that could not
         *                  be read, -3 for a status page with too few fields
         */
        void onTrackError(String badHtml, int errorCode);
    }
}
