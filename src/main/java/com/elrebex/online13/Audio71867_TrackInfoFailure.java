/*
 * Runnable for when no track info can be produced. It closes dialog 3 and shows a long toast,
 * leaving the track fields untouched.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71867_TrackInfoFailure implements Runnable {
    final Audio71867 audio;

    Audio71867_TrackInfoFailure(Audio71867 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
