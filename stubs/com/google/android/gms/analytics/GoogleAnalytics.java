// Stand-in for Google Analytics: hands out trackers that send nothing; the real service is not rebuilt.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /** The tracker configuration resource is not read: nothing is sent anyway. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
