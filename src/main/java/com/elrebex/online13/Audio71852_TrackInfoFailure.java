/*
 * Runnable that ends a failed track info request on an Audio71852 screen by removing dialog 3 and
 * showing a long toast.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71852_TrackInfoFailure implements Runnable
{
    
    final Audio71852 audio;
    
    Audio71852_TrackInfoFailure(Audio71852 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
