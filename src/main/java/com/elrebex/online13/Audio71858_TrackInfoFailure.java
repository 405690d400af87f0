/*
 * Handles the case where no track info can be produced. It closes dialog 3 and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.elrebex.online13;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of the info dialog. The track fields are left
 * untouched.
 */
final class Audio71858_TrackInfoFailure implements Runnable {
	final Audio71858 audio;

	Audio71858_TrackInfoFailure(Audio71858 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
