/*
 * Runnable that ends a track info request without data. It closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, leaving the track fields unchanged.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71865_TrackInfoFailure implements Runnable {

    final Audio71865 activity;

    Audio71865_TrackInfoFailure(Audio71865 audio71865) {
        super();
        activity = audio71865;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay open behind the
        // message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
