/*
 * MetadataTask listener bound to one item of an Audio71857 screen, owner: loaded metadata is shown
 * for that item through showTrackInfo, and the error text for result -1 or -3 goes to lastBadHtml.
 */
package com.elrebex.online13;

/**
 * Receives the result of a track info lookup for one item on behalf of owner.
 */
final class Audio71857_StreamInfoListener implements MetadataTask.AudioListener {
        final Audio71857 owner;
        final AudioItem item;

        Audio71857_StreamInfoListener(final Audio71857 audio, final AudioItem val) {
            // An explicit call to Object's constructor, which Java makes implicitly anyway.
            super();
            // Both fields are final, so the binding to this screen and item cannot change.
            owner = audio;
            item = val;
        }

        @Override
        public final void onTrackError(final String html, final int result) {
            // Only results -1 and -3 keep the text
            switch (result) {
            case -1:
            case -3: {
                // A later -1 or -3 result overwrites the stored text. Other codes leave the
                // previous text in place.
                owner.lastBadHtml = html;
                break;
            }
            default: {
                break;
            }
            } /* switch result */
        }

        @Override
        public final void onTrackLoaded(final StreamMetadata result) {
            // The result is passed on unchanged together with the item it was requested for.
            owner.showTrackInfo(item, result);
        }

}
