/*
 * Stand-in for Google Analytics v3's Tracker, which no registry serves: it keeps the fields that
 * are set and records each hit that would be sent, merged with those fields.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    public final List<Map<String, String>> sentHits = new ArrayList<>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    /**
     * The library queues the hit for dispatch; here it is only appended to sentHits.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        sentHits.add(hit);
    }
}
