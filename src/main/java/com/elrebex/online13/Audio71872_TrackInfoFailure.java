/*
 * Runnable for Audio71872 used when track info cannot be obtained: dialog 3 is removed and a long
 * toast is shown.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71872_TrackInfoFailure implements Runnable  {
	
	Audio71872_TrackInfoFailure(Audio71872 audio) {
		super();
		this.audio = audio;
	}
	
	final Audio71872 audio;

    @Override
    public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
