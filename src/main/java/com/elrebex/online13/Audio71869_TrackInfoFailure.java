/*
 * Runnable for Audio71869 used when track info cannot be obtained: it closes dialog 3 and reports
 * the failure in a long toast, and it leaves the track-info fields untouched.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71869_TrackInfoFailure implements Runnable {
    final Audio71869 owner;

    Audio71869_TrackInfoFailure(Audio71869 owner) {
        this.owner = owner;
    }

    /**
     * Displays a simple {@link Toast} when basic track information could not be obtained.
     */
    @Override
    public void run() {
        // Closes dialog 3 first, as the other track info callbacks do.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
