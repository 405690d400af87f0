/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast when no track info can be
 * shown.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71866_TrackInfoFailure
  implements Runnable
{
  final Audio71866 outer;

  Audio71866_TrackInfoFailure(Audio71866 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
