/*
 * Stand-in for Google Analytics v3's GAUsage, which no registry serves: counts the features used.
 */
package com.google.analytics.tracking.android;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts recorded fields per enum value unless disabled; both methods lock the one shared
 * instance.
 */
public class GAUsage {
    public enum Field { EASY_TRACKER_ACTIVITY_START, EASY_TRACKER_ACTIVITY_STOP }

    private static final GAUsage INSTANCE = new GAUsage();
    private final Map<Field, Integer> counts = new EnumMap<>(Field.class);
    private boolean disabled;

    public static GAUsage getInstance() {
        return INSTANCE;
    }

    public synchronized void setUsage(Field field) {
        if (!disabled) {
            counts.merge(field, 1, Integer::sum);
        }
    }

    public synchronized void setDisableUsage(boolean disable) {
        disabled = disable;
    }
}
