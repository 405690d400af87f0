/*
 * Runnable for Audio71873 used when no track info is available: it removes dialog 3 and shows a
 * long toast.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71873_TrackInfoFailure implements Runnable {

	Audio71873_TrackInfoFailure(Audio71873 activity) {
		audio = activity;
	}

	final Audio71873 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		// No track dialog is shown on this path.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
