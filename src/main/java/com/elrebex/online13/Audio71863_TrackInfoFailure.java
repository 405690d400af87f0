/*
 * Runnable that ends a track info request with no data. It leaves every track info field of outer
 * as it was and tells the user with a long toast.
 */
package com.elrebex.online13;

import android.widget.Toast;

/**
 * Used when no track info can be shown.
 */
final class Audio71863_TrackInfoFailure implements Runnable {
    final Audio71863 outer;

    Audio71863_TrackInfoFailure(Audio71863 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and a toast is shown instead of dialog 2.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
