package com.elrebex.online13;

import android.widget.Toast;

final class Audio71865$19 implements Runnable {

    final Audio71865 this$0;

    Audio71865$19(Audio71865 audio71865) {
        super();
        this$0 = audio71865;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay open behind the
        // message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
