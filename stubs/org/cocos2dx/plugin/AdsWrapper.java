package org.cocos2dx.plugin;

import android.util.Log;

/**
 * Stand-in for cocos2d-x's plugin framework, which hands a plugin's result to the game's script.
 * With no script engine here, each result is logged under the tag "AdsWrapper" as
 * "PluginClassName code message".
 */
public class AdsWrapper {
    public static final String TAG = "AdsWrapper";

    public static void onAdsResult(InterfaceAds adapter, int code, String msg) {
        Log.i(TAG, adapter.getClass().getSimpleName() + " " + code + " " + msg);
    }
}
