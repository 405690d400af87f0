/*
 * Runnable given to an Audio71855 screen for when track info cannot be shown; the toast uses the
 * long duration and the unable_to_get_track_info text.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71855_TrackInfoFailure implements Runnable {
	final Audio71855 outer;
	
	Audio71855_TrackInfoFailure(Audio71855 audio) {
		outer = audio;
	}
	
	/**
	 * Only dismisses dialog 3 and shows a toast; no track info fields change.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		final Toast toast = Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
