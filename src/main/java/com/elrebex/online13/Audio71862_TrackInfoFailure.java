/*
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast; no track info field is
 * changed.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71862_TrackInfoFailure implements Runnable {
    final Audio71862 audio;

    Audio71862_TrackInfoFailure(Audio71862 audio71862) {
        audio = audio71862;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Only the toast is shown, not track info.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
