/*
 * Runnable used when no track info can be obtained: it removes dialog 3 and shows a long toast,
 * and it never opens dialog 2.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71868_TrackInfoFailure implements Runnable {
    final Audio71868 audio;

    Audio71868_TrackInfoFailure(Audio71868 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
