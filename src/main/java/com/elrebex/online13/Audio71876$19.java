package com.elrebex.online13;

import android.widget.Toast;

final class Audio71876$19
	implements Runnable
{

	Audio71876$19(Audio71876 audio)
	{
		this$0 = audio;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio71876 this$0;
}
