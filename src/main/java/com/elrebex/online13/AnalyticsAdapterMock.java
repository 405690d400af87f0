/*
 * One shared instance is built on first use of InstanceHolder.instance, and the private
 * constructor keeps any other from being made.
 */
package com.elrebex.online13;

/**
 * The analytics adapter that records nothing.
 */
final class AnalyticsAdapterMock {

    static final class InstanceHolder {
        static final AnalyticsAdapterMock instance = new AnalyticsAdapterMock();
    }

    private AnalyticsAdapterMock() {
    }
}
