// Stand-in for the Places SDK: a place's opening periods and one line of text per day; the real service is not rebuilt.
package com.google.android.libraries.places.api.model;

import java.util.List;

public final class OpeningHours {
    private final List<Period> periods;
    private final List<String> weekdayText;

    public OpeningHours(List<Period> periods, List<String> weekdayText) {
        this.periods = periods;
        this.weekdayText = weekdayText;
    }

    public List<Period> getPeriods() {
        return periods;
    }

    public List<String> getWeekdayText() {
        return weekdayText;
    }
}
