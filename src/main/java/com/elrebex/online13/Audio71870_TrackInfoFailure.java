/*
 * Runnable for Audio71870 that handles a failed track info lookup by removing dialog 3 and showing
 * a toast. Dialog 2 is never opened on this path.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71870_TrackInfoFailure implements Runnable {
    final Audio71870 activity;

    Audio71870_TrackInfoFailure(Audio71870 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
