/*
 * Declares the session, event, error, timed-event and version calls that implementers provide.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

/**
 * Stand-in for cocos2d-x's plugin framework: the type of an analytics plugin.
 */
public interface InterfaceAnalytics {
    void setCaptureUncaughtException(boolean enabled);

    void setDebugMode(boolean debugMode);

    void startSession(String appKey);

    void stopSession();

    void setSessionContinueMillis(int millis);

    void logEvent(String eventId, Hashtable<String, String> params);

    void logEvent(String jsonConfig);

    void logError(String errorId, String message);

    void logTimedEventBegin(String eventId);

    void logTimedEventEnd(String eventId);

    String getSDKVersion();

    String getPluginVersion();
}
