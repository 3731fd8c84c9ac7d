package com.helpshift;

import java.util.Map;

/**
 * Stand-in for Helpshift SDK X, which is not served here: receives Helpshift's events by name,
 * with their data.
 */
public interface HelpshiftEventsListener {
    void onEventOccurred(String eventName, Map<String, Object> data);

    void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason);
}
