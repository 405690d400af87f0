/*
 * Runnable for an Audio71856 screen that removes dialog 3 and shows a long toast; no dialog opens
 * after it.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71856_TrackInfoFailure
        implements Runnable
{
    final Audio71856 activity;

    Audio71856_TrackInfoFailure(Audio71856 audio)
    {
        this.activity = audio;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
