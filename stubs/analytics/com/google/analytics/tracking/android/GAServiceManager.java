/*
 * Stand-in for Google Analytics v3's GAServiceManager, which no registry serves: there is no
 * server to dispatch hits to, so it only keeps the dispatch period.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();
    private int dispatchPeriod;

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    /** Dispatches the pending hits. */
    public void c() {
    }

    /** Sets the dispatch period in seconds. */
    public void a(int seconds) {
        dispatchPeriod = seconds;
    }
}
