// Stand-in for Google Analytics: keeps the tracker's settings and sends no hit; the real service is not rebuilt.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> settings = new HashMap<>();

    public void set(String key, String value) {
        settings.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&ate", enabled ? "1" : "0");
    }

    public void send(Map<String, String> hit) {
        // Nothing is recorded or sent: Google Analytics is not rebuilt here.
    }
}
