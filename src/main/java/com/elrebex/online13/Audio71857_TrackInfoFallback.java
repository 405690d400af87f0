/*
 * Runnable for an Audio71857 screen, used when a track's tags cannot be read: it clears the state,
 * prepares the dialog, writes the item's title and description with blank tag fields, populates
 * the views and opens dialog 2.
 */
package com.elrebex.online13;

final class Audio71857_TrackInfoFallback implements Runnable {
        final Audio71857 owner;
        final AudioItem item;

        Audio71857_TrackInfoFallback(final Audio71857 audio, final AudioItem val) {
            super();
            owner = audio;
            item = val;
        }

        @Override
        public final void run() {
            // Fills only the title and description from the item. All other fields are left empty.
            owner.removeDialog(3);
            owner.clearTrackInfoState();
            // Here the dialog is prepared before the fields are set, whereas the metadata path
            // prepares it afterwards.
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Runs after all six fields are set, so it sees this item's values.
            owner.populateTrackInfo();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            // The label tells this path apart from MediaMetadata in Analytics.
            Analytics.trackTrackerEvent("Audio",
                                        "Show Track Info",
                                        "Error (AssetFileDescriptor)");
        }

}
