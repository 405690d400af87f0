/*
 * Resolves the app name shown to users: getAppNameId gives the label's resource id, and getName
 * turns an id into text, using the label loaded through the package manager when the id is 0 or
 * negative.
 */
package com.elrebex.online13;

import android.content.Context;

/**
 * The app's name as the user sees it, for texts such as "listening to".
 */
final class AppNames {

    private AppNames() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameResId) {
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
