// Stand-in for the Places SDK: the days of the week, Sunday first as in the Places web service; the real service is not rebuilt.
package com.google.android.libraries.places.api.model;

public enum DayOfWeek {
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY
}
