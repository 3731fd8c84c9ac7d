/*
 * Hands the activity's lifecycle to the plugin layer and the app-wide statics. On create, the
 * engine starts first and then the plugins, Firebase, local notifications and the FCM registrar
 * each get this activity. On resume, pause and activity results, the engine runs before the
 * plugins.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.bole.BoleApplication;
import org.cocos2dx.bole.notification.BoleNotification;
import org.cocos2dx.fcm.FCMRegistrar;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugin.FirebaseWrapper;
import org.cocos2dx.plugin.PluginWrapper;

/**
 * The game's main activity: the engine runs the Lua scripts, and this hands the plugins and
 * statics the running activity and its lifecycle.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginWrapper.init(this);
        FirebaseWrapper.onCreate(this);
        BoleNotification.init(this);
        FCMRegistrar.getInstance().init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the activity as visible; AppStartTest checks that
        // BoleApplication.isActivityVisible turns false on pause and true again on resume.
        BoleApplication.activityResumed();
        PluginWrapper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BoleApplication.activityPaused();
        PluginWrapper.onPause();
    }

    @Override
    protected void onDestroy() {
        // Plugins shut down before the engine's own destroy, the opposite order from onCreate.
        PluginWrapper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }
}
