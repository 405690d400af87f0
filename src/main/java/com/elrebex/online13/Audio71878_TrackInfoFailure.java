/*
 * A Runnable that ends a failed track info lookup. It removes dialog 3 and shows a long toast
 * saying the info could not be read.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71878_TrackInfoFailure implements Runnable {
	final Audio71878 owner;

	Audio71878_TrackInfoFailure(final Audio71878 audio) {
		owner = audio;
	}

	@Override public final void run() {
		// Dialog 3 is removed before the long toast reports that track info could not be read.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
