/*
 * Runnable for Audio71874 used when track info cannot be obtained: dialog 3 is removed and a long
 * toast reports the failure, with no fields changed.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71874_TrackInfoFailure implements Runnable {

	Audio71874_TrackInfoFailure(Audio71874 audio) {
        this.outer = audio;
	}

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio71874 outer;
}
