// Stand-in for the Places SDK: a time of day in hours and minutes; the real service is not rebuilt.
package com.google.android.libraries.places.api.model;

public final class LocalTime {
    private final int hours;
    private final int minutes;

    private LocalTime(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }

    public static LocalTime newInstance(int hours, int minutes) {
        return new LocalTime(hours, minutes);
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }
}
