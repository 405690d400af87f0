/*
 * Runnable used when no track info can be produced. It closes dialog 3 and shows
 * unable_to_get_track_info as a long toast, changing no track field.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71864_TrackInfoFailure implements Runnable
{
    final Audio71864 audio;

    Audio71864_TrackInfoFailure( Audio71864 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and a toast is shown instead of dialog 2.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
