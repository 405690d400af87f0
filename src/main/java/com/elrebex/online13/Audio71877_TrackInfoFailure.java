/*
 * A Runnable that removes dialog 3 and reports, with a long toast, that the track info could not
 * be read.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71877_TrackInfoFailure implements Runnable {
    final Audio71877 audio;

    Audio71877_TrackInfoFailure(Audio71877 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // No track info dialog is shown.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
