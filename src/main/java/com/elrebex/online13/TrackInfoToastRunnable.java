/*
 * Closes dialog 3 on the host screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
	final Audio71875 audio;
	
	TrackInfoToastRunnable(final Audio71875 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
