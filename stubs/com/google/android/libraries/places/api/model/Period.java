// Stand-in for the Places SDK: one opening period; close is null for a place that never closes; the real service is not rebuilt.
package com.google.android.libraries.places.api.model;

public final class Period {
    private final TimeOfWeek open;
    private final TimeOfWeek close;

    public Period(TimeOfWeek open, TimeOfWeek close) {
        this.open = open;
        this.close = close;
    }

    public TimeOfWeek getOpen() {
        return open;
    }

    public TimeOfWeek getClose() {
        return close;
    }
}
