// Stand-in for com.analytics.client.events.AnalyticsEvent (analytics client library, not served).
package com.analytics.client.events;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public AnalyticsEvent(String name) {
        this.name = name;
    }

    public AnalyticsEvent putAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
