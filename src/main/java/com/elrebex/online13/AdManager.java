/*
 * Static-only no-op slot: loadAd leaves the given layout untouched, reset clears nothing, and the
 * private constructor blocks instances.
 */
package com.elrebex.online13;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The ad slot of a screen. There is no ad service here, so no ad is shown and the slot stays
 * empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
