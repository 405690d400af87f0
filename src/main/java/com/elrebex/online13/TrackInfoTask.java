package com.elrebex.online13;

import android.os.AsyncTask;

/**
 * An AsyncTask that looks up a track's information for the track info dialog.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
