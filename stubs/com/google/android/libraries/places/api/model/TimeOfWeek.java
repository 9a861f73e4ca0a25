// Stand-in for the Places SDK: a day and a time of day; the real service is not rebuilt.
package com.google.android.libraries.places.api.model;

public final class TimeOfWeek {
    private final DayOfWeek day;
    private final LocalTime time;

    private TimeOfWeek(DayOfWeek day, LocalTime time) {
        this.day = day;
        this.time = time;
    }

    public static TimeOfWeek newInstance(DayOfWeek day, LocalTime time) {
        return new TimeOfWeek(day, time);
    }

    public DayOfWeek getDay() {
        return day;
    }

    public LocalTime getTime() {
        return time;
    }
}
