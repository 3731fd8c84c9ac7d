package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for cocos2d-x's plugin framework: keeps the activity's context, runs plugin work on the
 * main thread and hands the activity's lifecycle on to the plugins that registered for it.
 */
public class PluginWrapper {
    /**
     * This stub only stores the context and offers no getter, unlike cocos2d-x, whose
     * PluginWrapper returns it from getContext.
     */
    private static Context sContext;
    private static final List<PluginListener> sListeners = new ArrayList<>();

    public static void init(Context context) {
        sContext = context;
    }

    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void addListener(PluginListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void onResume() {
        for (PluginListener listener : sListeners) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener listener : sListeners) {
            listener.onPause();
        }
    }

    public static void onDestroy() {
        for (PluginListener listener : sListeners) {
            listener.onDestroy();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginListener listener : sListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
