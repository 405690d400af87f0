/*
 * A Runnable that removes dialog 3 and shows a long toast saying that the track info could not be
 * read.
 */
package com.elrebex.online13;

import android.widget.Toast;

final class Audio71876_TrackInfoFailure
	implements Runnable
{

	Audio71876_TrackInfoFailure(Audio71876 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio71876 activity;
}
