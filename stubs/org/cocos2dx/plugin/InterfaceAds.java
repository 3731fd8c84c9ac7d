package org.cocos2dx.plugin;

import java.util.Hashtable;

/**
 * Stand-in for cocos2d-x's plugin framework: the type of an ads plugin, whose results go to the
 * game's script through AdsWrapper.onAdsResult.
 */
public interface InterfaceAds {
    void configDeveloperInfo(Hashtable<String, String> devInfo);

    void showAds(Hashtable<String, String> adsInfo, int pos);

    void hideAds(Hashtable<String, String> adsInfo);

    void queryPoints();

    void spendPoints(int points);

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();
}
