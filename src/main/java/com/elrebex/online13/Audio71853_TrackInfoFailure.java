/*
 * Runnable for an Audio71853 screen when no track info can be shown: it removes dialog 3 and shows
 * a long toast.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71853_TrackInfoFailure implements Runnable {
    final Audio71853 audio;

    Audio71853_TrackInfoFailure(Audio71853 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // No track info dialog follows.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
