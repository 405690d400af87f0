/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, leaving the
 * track info fields unchanged.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71859_TrackInfoFailure
  implements Runnable
{
  final Audio71859 activity;

  Audio71859_TrackInfoFailure(Audio71859 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
