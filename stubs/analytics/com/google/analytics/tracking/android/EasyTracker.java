/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry serves: one tracker per
 * process, with the activity-counting fields that the app's Analytics class drives.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EasyTracker extends Tracker {

    /** Maps an activity's class name to its screen name; null means "use the class name". */
    public interface ScreenNames {
        String a(String className);
    }

    /** The clock. */
    public interface Clock {
        long a();
    }

    private static EasyTracker instance;

    /** Activities started and not yet stopped. */
    public int b;
    /** Session timeout in ms. */
    public long c = 30000L;
    /** Time of the last stop. */
    public long d;
    /** Whether the app is in the foreground. */
    public boolean j;
    /** Whether the next hit starts a new session. */
    public boolean k;
    /** Whether activity starts are sent as screen views. */
    public boolean a_5 = true;
    public final Map<String, String> e = new HashMap<>();
    public ScreenNames f = className -> null;
    public Clock g = System::currentTimeMillis;
    public Timer h;
    public TimerTask i;

    /**
     * The context is ignored here, whereas the library's EasyTracker reads its settings from the
     * app's resources through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /** Cancels the pending "app stopped" timer. */
    public void a() {
        if (h != null) {
            h.cancel();
            h = null;
        }
    }

    /** Marks the app as stopped when no activity started again in time. */
    public class a extends TimerTask {
        public a(byte unused) {
        }

        @Override
        public void run() {
            j = false;
        }
    }
}
