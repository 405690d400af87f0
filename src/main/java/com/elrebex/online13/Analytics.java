/*
 * Static front for analytics reporting that sends screen views and events through the EasyTracker,
 * and optionally through AnalyticsTracker and an adapter singleton, depending on three static
 * flags. initialize stores the application context, and trackScreen and sendEvent depend on it.
 * Activity start and stop calls adjust counters on the shared EasyTracker instance, and the stop
 * call schedules a delayed timer task once the counter falls to zero. The user's choice is kept
 * under the "enable_analytics" preference key and is pushed into the library's app opt-out by
 * handlePreferenceChange and toggleOptOut.
 */
package com.elrebex.online13;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GAUsage;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class Analytics {

    /**
     * Only this class can set these private flags, and it never reassigns them, so they keep their
     * initial values; with useTracker and useAdapter false, every branch guarded by them is
     * skipped.
     */
    @SuppressWarnings("CanBeFinal")
    private static boolean enabled = true,
            useTracker = false,
            useAdapter = false;

    /**
     * Set by initialize; while it is null, trackScreen and sendEvent return without sending
     * anything.
     */
    private static Context appContext;

    /**
     * Pair each call with an earlier trackActivityStart for the same activity, because the two
     * calls move the same counter in opposite directions.
     */
    static void trackActivityStop(Activity activity) {
        if (enabled) {
            final EasyTracker easyTracker = EasyTracker.getInstance(activity);
            GAUsage.getInstance().setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_STOP);
            easyTracker.b--;
            // Clamps the counter so that an unmatched stop cannot push it below zero. For example,
            // 0 becomes -1 and is put back to 0.
            easyTracker.b = Math.max(0, easyTracker.b);
            // Records the stop time, which the session test in trackActivityStart compares
            // against.
            easyTracker.d = easyTracker.g.a();
            if (easyTracker.b == 0) {
                // No activity is left in the foreground: wait a moment before treating the app as stopped
                easyTracker.a();
                easyTracker.i = easyTracker.new a((byte) 0);
                easyTracker.h = new Timer("waitForActivityStart");
                // The task runs once, 1000 ms later, on its own Timer thread.
                easyTracker.h.schedule(easyTracker.i, 1000L);
            }
        }

        if (useTracker) {
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (!AnalyticsTracker.isEnabled()) {
                tracker.trackEvent("", "", "", 0L);
            }
        }

        if (useAdapter) {
            ensureAdapterLoaded();
        }
    }

    /**
     * screenName is used only by the AnalyticsTracker path; the EasyTracker path names the screen
     * from the activity's class.
     */
    static void trackActivityStart(Activity activity, String screenName) {
        if (enabled) {
            final EasyTracker easyTracker = EasyTracker.getInstance(activity);
            GAUsage.getInstance().setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_START);
            // Runs before the session test and the counter increment, which also undoes any timer
            // task left pending by trackActivityStop.
            easyTracker.a();
            // A new session starts when the session timeout has run out since the last stop
            if (!easyTracker.j && easyTracker.b == 0
                    && !(easyTracker.c != 0L
                    && (easyTracker.c <= 0L || easyTracker.g.a() <= easyTracker.d + easyTracker.c))) {
                easyTracker.k = true;
            }
            easyTracker.j = true;
            easyTracker.b++;
            if (easyTracker.a_5) {
                final Map<String, String> params = new HashMap<>();
                params.put("&t", "appview");
                // Disables usage recording for the nested set and send calls and turns it back on
                // afterwards, so only the ACTIVITY_START usage is recorded.
                GAUsage.getInstance().setDisableUsage(true);
                final String canonicalName = activity.getClass().getCanonicalName();
                String activityName;
                // The name comes from f.a and falls back to the canonical class name when that
                // returns null. The result is cached in e, so each activity class is resolved only
                // once.
                if (easyTracker.e.containsKey(canonicalName)) {
                    activityName = easyTracker.e.get(canonicalName);
                } else {
                    activityName = easyTracker.f.a(canonicalName);
                    if (activityName == null) {
                        activityName = canonicalName;
                    }
                    easyTracker.e.put(canonicalName, activityName);
                }
                easyTracker.set("&cd", activityName);
                easyTracker.send(params);
                GAUsage.getInstance().setDisableUsage(false);
            }
        }

        if (useTracker) {
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (!AnalyticsTracker.isEnabled()) {
                tracker.trackScreen(screenName);
            }
        }

        if (useAdapter) {
            ensureAdapterLoaded();
        }
    }

    /**
     * Because enabled is always true, isTrackingEnabled always passes and opt-out is always
     * applied.
     */
    static void disableTracking(Context applicationContext) {
        if (isTrackingEnabled()) {
            GoogleAnalytics.getInstance(applicationContext).setAppOptOut(true);
        }
    }

    static void disableAnalyticsPrefs(Context applicationContext) {
        if (applicationContext != null) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(applicationContext);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(
                        "enable_analytics",
                        false);
                // apply writes to disk asynchronously, but the in-memory value is visible to
                // isAnalyticsEnabled at once.
                editor.apply();
            }
        }
    }

    /**
     * Returns true when the key has never been written, and false only when the context is null or
     * the stored value is false.
     */
    static boolean isAnalyticsEnabled(Context applicationContext) {
        if (applicationContext != null) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(applicationContext);
            if (prefs != null) {
                return prefs.getBoolean(
                        "enable_analytics",
                        true);
            }
        }
        return false;
    }

    /**
     * disabled is the opt-out value, so true stops reporting. Events are sent around the opt-out
     * switch: "Disabled in Prefs" before the AnalyticsTracker's own opt-out is set, and "Enabled
     * in Prefs" after it is cleared.
     */
    static void handlePreferenceChange(final Context appContext,
                                       final boolean disabled) {
        new StringBuilder("handlePreferenceChange - calling GoogleAnalytics.setAppOptOut(").append(disabled).append(")");
        GoogleAnalytics.getInstance(appContext).setAppOptOut(disabled);
        if (useTracker) {
            if (disabled) {
                trackEvent("Analytics", "Disabled in Prefs");
                GAServiceManager.getInstance().c();
            }
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker.analytics != null) {
                tracker.analytics.setAppOptOut(disabled);
            }
            if (!disabled) {
                trackEvent("Analytics", "Enabled in Prefs");
            }
        } else if (useAdapter) {
            if (disabled) {
                trackEvent("Analytics", "Disabled in Prefs");
                GAServiceManager.getInstance().c();
            }
            // Reading the holder loads the adapter singleton
            final AnalyticsAdapterMock adapter = AnalyticsAdapterMock.InstanceHolder.instance;
            if (!disabled) {
                trackEvent("Analytics", "Enabled in Prefs");
            }
        }
    }

    /**
     * Re-applies the stored preference to the library. A missing key reads as enabled, so opt-out
     * is set to false.
     */
    static void toggleOptOut(final Context applicationContext) {
        if (isTrackingEnabled()) {
            final boolean disabled = !isAnalyticsEnabled(applicationContext);
            GoogleAnalytics.getInstance(applicationContext).setAppOptOut(disabled);
        }
    }

    static void trackScreen(String screenName) {
        if (enabled && appContext != null) {
            final Tracker tracker = EasyTracker.getInstance(appContext);
            tracker.set("&cd", screenName);
            tracker.send(MapBuilder.createAppView().build());
        }
    }

    static void trackTrackerScreen(String screenName) {
        if (useTracker) {
            AnalyticsTracker.getInstance().trackScreen(screenName);
        }
    }

    /**
     * Sends the same event through all three paths, and each path checks its own flag or state.
     * The label is null, which AnalyticsTracker replaces with the package name.
     */
    private static void trackEvent(String category, String action) {
        sendEvent(category, action, null);
        trackTrackerEvent(category, action, null);
        ensureAdapterLoaded();
    }

    static void sendEvent(String category, String action, String label) {
        if (enabled && appContext != null) {
            final EasyTracker tracker = EasyTracker.getInstance(appContext);
            tracker.send(MapBuilder.createEvent(category, action, label, null).build());
        }
    }

    static void trackTrackerEvent(String category, String action, String label) {
        if (useTracker) {
            AnalyticsTracker.getInstance();
            if (!AnalyticsTracker.isEnabled()) {
                AnalyticsTracker.getInstance().trackEvent(category, action, label, null);
            }
        }
    }

    static boolean isTrackingEnabled() {
        return enabled || useTracker || useAdapter;
    }

    static void onAdFailed() {
        trackEvent("AdMob", "Failed (Nothing Received)");
    }

    static void onAdReceived() {
        trackEvent("AdMob", "Received");
    }

    static void onAdClicked() {
        trackEvent("AdMob", "Clicked");
    }

    static void initialize(Context application) {
        appContext = application;
        if (useTracker) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            // Read before tracker.appContext is assigned below, so the preference sync and handler
            // setup run only on the first call that finds the context unset.
            boolean isFirstTime = tracker.appContext == null;
            if (application != null && AnalyticsTracker.isInitialized()) {
                tracker.appContext = application.getApplicationContext();
                tracker.analytics = GoogleAnalytics.getInstance(application);
                tracker.tracker = tracker.analytics.getTracker("", "");
                tracker.tracker.set("&aip", "1");
                tracker.tracker.set("&av", "5.1.2");
            }
            if (isFirstTime && tracker.tracker != null) {
                // Mirror the library's opt-out state into the preferences
                final boolean optedOut = GoogleAnalytics.getInstance(tracker.appContext).c();
                final Context trackerContext = tracker.appContext;
                final boolean analyticsEnabled = !optedOut;
                if (trackerContext != null) {
                    final SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(trackerContext);
                    if (prefs != null) {
                        final SharedPreferences.Editor editor = prefs.edit();
                        // commit writes synchronously on the calling thread, unlike the apply used
                        // in disableAnalyticsPrefs.
                        editor.putBoolean("enable_analytics", analyticsEnabled);
                        editor.commit();
                    }
                }
                GAServiceManager.getInstance().a(300);
                // The reporter receives the handler that was previously installed, so that handler
                // stays in the chain.
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
                        tracker.tracker,
                        GAServiceManager.getInstance(),
                        Thread.getDefaultUncaughtExceptionHandler(),
                        tracker.appContext));
            }
        }
        if (useAdapter) {
            initAdapterHook();
        }
    }

    /**
     * Called by initialize; it does nothing unless useAdapter is set.
     */
    static void initAdapterHook() {
        if (useAdapter) {
            // Reading the holder loads the adapter singleton
            final AnalyticsAdapterMock adapter = AnalyticsAdapterMock.InstanceHolder.instance;
        }
    }

    static void ensureAdapterLoaded() {
        if (useAdapter) {
            // Reading the holder loads the adapter singleton
            final AnalyticsAdapterMock adapter = AnalyticsAdapterMock.InstanceHolder.instance;
        }
    }

}
