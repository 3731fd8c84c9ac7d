package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Helpshift SDK X, which is not served here: no server and no support screens. It
 * keeps what the app gives it and logs it under the tag "Helpshift"; each show call logs the
 * screen and the config it got. A Helpshift push counts one unread message until the conversation
 * is shown, and requestUnreadMessageCount reports that count to the events listener.
 */
public class Helpshift {
    private static final String TAG = "Helpshift";

    private static Map<String, Object> installConfig;
    private static Map<String, String> user;
    private static final List<String> breadCrumbs = new ArrayList<>();
    private static String language;
    private static String pushToken;
    private static HelpshiftEventsListener eventsListener;
    private static int unreadMessageCount;

    public static void install(Application application, String platformId, String domain,
                               Map<String, Object> config) throws UnsupportedOSVersionException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOSVersionException("Helpshift needs Android 5.0 or later");
        }
        installConfig = new HashMap<>(config);
        Log.i(TAG, "install " + platformId + " " + domain + " " + installConfig);
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener listener) {
        eventsListener = listener;
    }

    /**
     * This only logs, where the SDK would open the conversation screen; showing it also clears the
     * unread count that pushes added.
     */
    public static void showConversation(Activity activity, Map<String, Object> config) {
        unreadMessageCount = 0;
        show("conversation", config);
    }

    public static void showFAQs(Activity activity, Map<String, Object> config) {
        show("faqs", config);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId, Map<String, Object> config) {
        show("faq section " + sectionPublishId, config);
    }

    public static void showSingleFAQ(Activity activity, String publishId, Map<String, Object> config) {
        show("single faq " + publishId, config);
    }

    private static void show(String screen, Map<String, Object> config) {
        Log.i(TAG, "show " + screen + " " + describe(config));
    }

    /** Arrays are written out, so that the tags can be read in the log. */
    private static String describe(Map<String, Object> config) {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            Object value = entry.getValue();
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(entry.getKey()).append('=').append(
                    value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        }
        return text.append('}').toString();
    }

    public static void login(Map<String, String> userData) {
        user = new HashMap<>(userData);
        Log.i(TAG, "login " + user);
    }

    public static void logout() {
        user = null;
        Log.i(TAG, "logout");
    }

    public static void leaveBreadCrumb(String breadCrumb) {
        breadCrumbs.add(breadCrumb);
        Log.i(TAG, "breadcrumbs " + breadCrumbs);
    }

    public static void clearBreadCrumbs() {
        breadCrumbs.clear();
        Log.i(TAG, "breadcrumbs " + breadCrumbs);
    }

    public static void setLanguage(String locale) {
        language = locale;
        Log.i(TAG, "language " + language);
    }

    public static void registerPushToken(String token) {
        pushToken = token;
        Log.i(TAG, "push token " + pushToken);
    }

    /**
     * Only pushes whose origin is helpshift are counted, and no notification is shown, unlike the
     * SDK.
     */
    public static void handlePush(Map<String, String> data) {
        if ("helpshift".equals(data.get("origin"))) {
            unreadMessageCount++;
            Log.i(TAG, "push " + data);
        }
    }

    /**
     * shouldFetchFromServer is ignored. The event always carries the local count with fromCache
     * true and reaches the listener before this method returns.
     */
    public static void requestUnreadMessageCount(boolean shouldFetchFromServer) {
        if (eventsListener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("count", unreadMessageCount);
            data.put("fromCache", true);
            eventsListener.onEventOccurred("receivedUnreadMessageCount", data);
        }
    }
}
