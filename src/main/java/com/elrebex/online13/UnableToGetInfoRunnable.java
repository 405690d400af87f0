/*
 * Dismisses the owner's dialog and shows a long toast saying the track info could not be obtained.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

  final Audio71860 owner;

  UnableToGetInfoRunnable(Audio71860 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
