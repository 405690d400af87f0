/*
 * Stand-in for Google Analytics v3's GoogleAnalytics, which no registry serves: holds the opt-out
 * flag and hands out trackers.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean optOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        this.optOut = optOut;
    }

    /** Whether the app opted out. */
    public boolean c() {
        return optOut;
    }

    /**
     * Each call gives a new Tracker and ignores both arguments; the library keeps one per name.
     */
    public Tracker getTracker(String name, String trackingId) {
        return new Tracker();
    }
}
