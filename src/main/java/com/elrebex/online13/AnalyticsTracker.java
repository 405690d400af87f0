/*
 * Single shared GA tracker wrapper whose fields are filled in by Analytics.initialize. Sends are
 * gated on the tracker field being set and on the static initialized flag, and screen views also
 * require enabled to be false.
 */
package com.elrebex.online13;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public final class AnalyticsTracker {

    /**
     * The holder class creates the instance on the first getInstance call, and class
     * initialization makes that creation happen exactly once.
     */
    private static final class InstanceHolder {
        public static final AnalyticsTracker instance = new AnalyticsTracker();
    }

    /**
     * Package-private so that Analytics.initialize can assign these three fields directly.
     */
    Context appContext;

    Tracker tracker;

    GoogleAnalytics analytics;

    private static boolean initialized = false, enabled = true;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return InstanceHolder.instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public void trackScreen(String screenName) {
        if (tracker != null && initialized && !enabled) {
            tracker.set("&cd", screenName);
            tracker.send(MapBuilder.createAppView().build());
        }
    }

    public void trackEvent(String category, String action, String label, Long value) {
        if (tracker != null && initialized) {
            if (label == null) {
                // A null label is replaced with the package name, so every event sent from here
                // carries a label.
                label = "com.elrebex.online13";
            }
            tracker.send(MapBuilder.createEvent(category, action, label, value).build());
        }
    }

}
