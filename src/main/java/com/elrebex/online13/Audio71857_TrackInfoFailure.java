/*
 * Runnable handed to an Audio71857 screen for when no track info can be found; it leaves every
 * track info field and showingTrackInfo as they were.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71857_TrackInfoFailure implements Runnable {
        final Audio71857 owner;

        Audio71857_TrackInfoFailure(final Audio71857 audio) {
            super();
            owner = audio;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed and only a toast is shown. The track info dialog does not open.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                           Toast.LENGTH_LONG).show();
        }

}
