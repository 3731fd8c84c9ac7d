/*
 * Sets up third-party services when the app process starts. In order, these are Helpshift support,
 * Adjust attribution, Bugly crash reporting and Play Games. Adjust and Bugly write what they learn
 * to the default SharedPreferences under fixed keys: the deferred deeplink, the advertising id and
 * the last crash type. Each SDK after Helpshift has its own try block, so if one fails to start,
 * the others are still set up. Static flags let other code query Helpshift availability and
 * whether an activity is in the foreground.
 */
package org.cocos2dx.bole;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnDeviceIdsRead;
import com.cocos2dx.helpshift.R;
import com.google.android.gms.games.PlayGamesSdk;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;

import org.cocos2dx.plugin.PluginHelpshift;

/**
 * Extending MultiDexApplication installs multidex support before onCreate runs.
 */
public class BoleApplication extends MultiDexApplication {
    static boolean helpshift = false;
    /**
     * Changes only through activityResumed and activityPaused. It starts false, so the app counts
     * as hidden until the first resume is reported.
     */
    private static boolean activityVisible = false;

    @Override
    public void onCreate() {
        // The framework requires the superclass onCreate before any other setup.
        super.onCreate();
        HashMap<String, Object> config = new HashMap<String, Object>();
        // The Helpshift config map carries only the notification icon resource id.
        config.put("notificationIcon", R.drawable.notification_icon);

        PluginHelpshift.installHelpshift(
                BoleApplication.this, "YOUR_HELPSHIFT_API_KEY", "support.example",
                config);

        try {
            String appToken = "YOUR_ADJUST_APP_TOKEN";
            String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig adjustConfig = new AdjustConfig(this, appToken, environment);
            adjustConfig.setEventBufferingEnabled(true);
            adjustConfig.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
                @Override
                public boolean launchReceivedDeeplink(Uri uri) {
                    // A null uri is ignored, so a deeplink stored earlier stays in place.
                    if (uri != null) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext()
                        );
                        if (sharedPreferences != null) {
                            try {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Stores the deeplink as a string so it outlives this callback,
                                // and later callers can read it from preferences.
                                editor.putString("deferred_deeplink_key", uri.toString());
                                editor.commit();
                            } catch (Exception e) {
                                Log.w("Studio", "failed in launchReceivedDeeplink " + uri);
                            }
                        }
                    }
                    // Returning false tells Adjust not to open the deeplink itself; the stored
                    // value is the only hand-off.
                    return false;
                }
            });
            // The SDK starts here with the config. The lifecycle callbacks registered next then
            // drive its resume and pause reporting.
            Adjust.onCreate(adjustConfig);
            registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

            // The advertising id is delivered asynchronously. It may be written to preferences
            // after onCreate has returned.
            Adjust.getGoogleAdId(this, new OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String adid) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext()
                    );
                    if (sharedPreferences != null) {
                        try {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("device_adid", adid);
                            editor.commit();
                        } catch (Exception e) {
                            Log.w("Studio", "failed in set google adid " + adid);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // A failure anywhere in Adjust setup is logged only, and Bugly and Play Games are
            // still initialised.
            Log.e("application", "invalid Adjust init : ", e);
        }

        try {
            CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(getApplicationContext());
            // Runs when Bugly handles a crash. It records the crash type using commit, which
            // writes synchronously, so the value reaches disk before the process goes down.
            userStrategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
                @Override
                public byte[] onCrashHandleStart2GetExtraDatas(
                        int crashType, String errorType, String errorMessage, String errorStack) {
                    try {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext()
                        );
                        if (sharedPreferences != null) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("crash_type", crashType);
                            editor.commit();
                        }
                    } catch (Exception ignored) {
                    }

                    // Returning null attaches no extra data to the crash report.
                    return null;
                }
            });
            // The false argument turns Bugly's debug mode off.
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, userStrategy);
            String deviceAndroidId = android.provider.Settings.Secure.getString(
                    getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID
            );
            // Using ANDROID_ID as the Bugly user id groups crash reports by device.
            CrashReport.setUserId(getApplicationContext(), deviceAndroidId);
        } catch (Exception e) {
            Log.e("application", "invalid bugly init : ", e);
        }

        try {
            PlayGamesSdk.initialize(this);
        } catch (Exception e) {
            Log.e("application", "invalid PlayGamesSdk init : ", e);
        }
    }

    public static boolean hasHelpshift() {
        return helpshift;
    }

    /**
     * Reflects the last call to activityResumed or activityPaused. The Adjust lifecycle callbacks
     * do not update it.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Forwards each activity's resume and pause to Adjust, so its session tracking follows
     * foreground time.
     */
    private static final class AdjustLifecycleCallbacks
            implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        /**
         * The remaining lifecycle events are not needed by Adjust and are left empty.
         */
        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityStarted(Activity activity) {}
    }
}
