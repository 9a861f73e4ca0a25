// Stand-in for Branch (install attribution): an event that is built and never sent; the real service is not rebuilt.
package io.branch.referral.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BranchEvent {
    private final String eventName;
    private final Map<String, String> customData = new HashMap<>();
    private String description;

    public BranchEvent(BRANCH_STANDARD_EVENT event) {
        eventName = event.name();
    }

    public BranchEvent setDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchEvent addCustomDataProperty(String key, String value) {
        customData.put(key, value);
        return this;
    }

    /** Branch is not reached from here, so the event is not logged and the answer is false. */
    public boolean logEvent(Context context) {
        return false;
    }
}
