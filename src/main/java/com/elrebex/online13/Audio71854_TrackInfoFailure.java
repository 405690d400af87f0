/*
 * Runnable for an Audio71854 screen when track info is unavailable: it removes dialog 3, then
 * shows a long toast of unable_to_get_track_info.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71854_TrackInfoFailure implements Runnable {
    final Audio71854 audio;

    Audio71854_TrackInfoFailure(Audio71854 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // No track info dialog follows.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
