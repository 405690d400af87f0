package com.elrebex.online13;

import android.widget.Toast;

/**
 * A Runnable that reports a failure to get track info.
 */
final class TrackInfoFailureRunnable implements Runnable
{
	Audio71861 owner;

	TrackInfoFailureRunnable(Audio71861 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast so it is not left open after the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
