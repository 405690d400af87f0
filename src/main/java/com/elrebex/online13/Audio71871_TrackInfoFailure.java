/*
 * Runnable for Audio71871 used when no track info is available: dialog 3 is removed and a long
 * toast reports the failure.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71871_TrackInfoFailure implements Runnable {
	final Audio71871 outer;
	
	Audio71871_TrackInfoFailure(Audio71871 paramAudio71871) {
		this.outer = paramAudio71871;
	}

	@Override
	public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
