package org.cocos2dx.plugin;

import android.content.Intent;

/**
 * Stand-in for cocos2d-x's plugin framework: the activity lifecycle calls a plugin receives once
 * it has registered with PluginWrapper.addListener.
 */
public interface PluginListener {
    void onResume();

    void onPause();

    void onDestroy();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
