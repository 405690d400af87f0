/*
 * Both methods return the very Uri they are given and ignore flags, so a null argument also comes
 * back as null.
 */
package com.elrebex.online13;

import android.net.Uri;

/**
 * Turns links into the form that another app is handed. The links of this app need no change,
 * whatever the flags ask, so each comes back as it is.
 */
final class UriConverter {

    private UriConverter() {
    }

    static Uri convert(Uri uri, int flags) {
        return uri;
    }

    static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
