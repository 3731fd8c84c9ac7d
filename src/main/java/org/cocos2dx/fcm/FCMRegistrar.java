/*
 * Lazily created shared object that manages the messaging registration token and topic
 * subscriptions. setToken and getToken write and read "registration_id" in a private preferences
 * file named after AppActivity's simple name. An empty string means no token, and
 * removeRegistrationId resets it to empty. getFCMToken asks Firebase for the current token
 * asynchronously on the main thread. It writes the token to the default preferences under
 * "fcm_token" with "fcm_token_refreshed" set to "1", the same keys the messaging service's
 * onNewToken writes, not into the registration store.
 */
package org.cocos2dx.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.plugin.PluginWrapper;

public class FCMRegistrar {
    static String TAG = "FCMRegistrar";
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static FCMRegistrar _instance = null;
    public void init(Activity activity) {


    }
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static FCMRegistrar getInstance() {
        if(_instance == null) {
            _instance = new FCMRegistrar();
        }
        return _instance;
    }
    public static final String EXTRA_MESSAGE = "message";

    public void getFCMToken() {
        try {
            // The work is posted to the main thread, so this method returns before the token
            // arrives; callers read the result later from the default preferences.
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "PD: FCM: getFCMToken");

                    // [START retrieve_current_token]
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    // On failure the error is logged and any previously stored
                                    // token is left unchanged.
                                    if (!task.isSuccessful()) {
                                        Log.w(TAG, "PD: Fetching FCM registration token failed", task.getException());
                                        return;
                                    }
                                    try {
                                        // Get new FCM registration token
                                        String token = task.getResult();
                                        // Uses the default preferences of the current cocos
                                        // activity, the same store the messaging service writes on
                                        // token refresh.
                                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Cocos2dxHelper.getActivity());
                                        // fcm_token key 에다가 저장해 놓자
                                        pref.edit().putString("fcm_token", token).putString("fcm_token_refreshed", "1").apply();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
            });
        } catch (Exception e) {
            // Exceptions while scheduling are printed and swallowed, so no token is stored in that
            // case.
            e.printStackTrace();
        }
    }



    // call this to get the token.
    public String getToken(Context context) {
        // Yields "" when no registration id has been stored.
        String registrationId = getRegistrationId(context);

        Log.d(TAG, "GetToken :" + registrationId);
        return  registrationId;
    }
    // call this to store the token
    public void setToken(Context context, String token) {
        storeRegistrationId(context, token);
    }


    // add the device to a topic in order to send push message to them
    public void setTopic(String topicName) {
        // The returned Task is not observed, so subscription success or failure is not reported to
        // the caller.
        FirebaseMessaging.getInstance().subscribeToTopic(topicName);
    }

    public void unsetTopic(String topicName) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
    }

    /**
     * Stores the registration ID in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param registrationId registration ID
     */
    private void storeRegistrationId(Context context, String registrationId) {
        final SharedPreferences prefs = getGcmPreferences(context);

        // The write is skipped with only a log line if no preferences are available.
        if(prefs == null) {
            Log.i(TAG, "SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.apply();
    }

    /**
     * Clears the registration ID in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     */
    public void removeRegistrationId(Context context) {
        // A null context is ignored rather than passed on to getGcmPreferences.
        if (context == null) {
            return;
        }
        final SharedPreferences prefs = getGcmPreferences(context);

        if(prefs == null) {
            Log.i(TAG, "SharedPreferences is null");
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Storing "" rather than removing the key has the same effect for getRegistrationId, which
        // treats an empty value as absent.
        editor.putString(PROPERTY_REG_ID, "");
        editor.apply();

    }

    /**
     * Gets the registration ID from the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @return registration ID, or an empty string if there is no registrationId
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);

        if(prefs == null) {
            Log.i(TAG, "SharedPreferences is null");
            return "";
        }

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // Both a missing key and an empty value end here and return "".
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        Log.i(TAG, "Registration " + registrationId);
        return registrationId;
    }
    /**
     * @return Application's {@code SharedPreferences}.
     * @param context Activity's context.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // A private file named after AppActivity's simple name, kept apart from the default
        // preferences that hold "fcm_token".
        return context.getSharedPreferences(AppActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

}
