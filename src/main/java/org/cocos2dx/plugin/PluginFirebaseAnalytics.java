/*
 * Connects the analytics plugin interface to Firebase. initAnalytics sets up Remote Config with
 * defaults taken from a JSON object. logEvent and logError parse their input on the calling
 * thread, then post the Firebase call to the main thread through the shared FirebaseWrapper
 * instance. predict fetches Remote Config and logs its event only when a named flag equals 1. It
 * does nothing until initAnalytics has created the Remote Config instance. Several interface
 * methods have empty bodies.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginFirebaseAnalytics implements InterfaceAnalytics{

    protected static String TAG = "FirebaseAnalytics";

    /**
     * Static, so the context from the most recently built instance is shared by all instances;
     * predict uses it to scope its fetch listener.
     */
    private static Activity mContext;

    protected FirebaseRemoteConfig mFirebaseRemoteConfig;

    public PluginFirebaseAnalytics(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        mContext = (Activity) context;
    }

    @Override
    public void setCaptureUncaughtException(boolean enabled) {

    }

    @Override
    public void setDebugMode(boolean debugMode) {

    }

    @Override
    public void startSession(String appKey) {
    }

    @Override
    public void stopSession() {
    }

    @Override
    public void setSessionContinueMillis(int millis) {

    }

    public void initAnalytics(String jsonConfig) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // With a 10 second minimum interval, a fetchAndActivate inside that window reuses cached
        // values instead of fetching again.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(10L)
                .build();

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        try {
            JSONObject json = new JSONObject(jsonConfig);
            Iterator<String> keys = json.keys();

            Map<String,Object> map = new HashMap<String,Object>();

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                map.put(key, value);
            }

            // Each top-level JSON key becomes a default that applies while no fetched value
            // exists; for example {"flag":1} makes getLong("flag") return 1 before any fetch.
            mFirebaseRemoteConfig.setDefaultsAsync(map);

        } catch (Exception e) {
            // On invalid JSON no defaults are set, but the fetch settings above have already been
            // applied.
            Log.i(TAG, e.getMessage());
        }


    }


    @Override
    public void logEvent(String key, Hashtable<String, String> params) {
    }

    @Override
    public void logEvent(String jsonConfig) {

        try {
            // Expects {"key":"eventName","v":{...}}; a missing "key" or "v" throws, and the catch
            // below drops the event.
            JSONObject json = new JSONObject(jsonConfig);
            final String event = json.getString("key");

            JSONObject values = json.getJSONObject("v");
            Iterator<String> keys = values.keys();

            final Bundle bundle = new Bundle();
            while (keys.hasNext()) {
                String k = keys.next();
                // numeric values are sent as doubles, everything else as strings
                double d = values.optDouble(k);
                // optDouble returns NaN for values it can't read as a number: {"score":"12"} is
                // sent as the double 12.0, while {"lvl":"easy"} is sent as a string.
                if (!Double.isNaN(d)) {
                    bundle.putDouble(k, d);
                } else {
                    bundle.putString(k, values.getString(k));
                }
            }

            // The bundle is fully built before posting, so the main thread only hands it to
            // Firebase.
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(FirebaseWrapper.getAnalytics() != null){
                        FirebaseWrapper.getAnalytics().logEvent(event, bundle);
                    } else {
                        Log.d(TAG, "FirebaseWrapper.getAnalytics is null");
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void predict(String jsonConfig) {
        try {
            // Without initAnalytics there is no Remote Config instance, so the call returns
            // without logging.
            if(mFirebaseRemoteConfig == null ) return;

            JSONObject json = new JSONObject(jsonConfig);
            // Expects {"predict_param":flagName,"event":eventName,"event_params":{...}}; any
            // missing field throws and is caught below.
            final String prediction = json.getString("predict_param");
            final String event = json.getString("event");

            final JSONObject values = json.getJSONObject("event_params");

            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {

                    // The fetch result is not checked, so after a failed fetch getLong reads the
                    // active or default values.
                    mFirebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(mContext, new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> task) {

                                // log the event only when the remote config flag is set to 1
                                long predict = mFirebaseRemoteConfig.getLong(prediction);
                                // A flag of 0, or a key with no value or default, skips logging.
                                if (predict == 1) {
                                    if(FirebaseWrapper.getAnalytics() != null ) {
                                        Bundle parameters = new Bundle();
                                        if (values != null) {
                                            try{
                                                Iterator<String> it = values.keys();

                                                while (it.hasNext()) {
                                                    String k = it.next();
                                                    // Unlike logEvent, every parameter is sent as a
                                                    // string, numbers included.
                                                    parameters.putString(k, values.getString(k));
                                                }
                                            }catch (JSONException e){
                                            }
                                        }

                                        FirebaseWrapper.getAnalytics().logEvent(event, parameters);
                                    } else {
                                        Log.d(TAG, "predict FirebaseWrapper.getAnalytics is null");
                                    }
                                }

                            }
                        }
                    );

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logError(String errorId, final String message) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(FirebaseWrapper.getAnalytics() != null){
                    // errorId is used as the user property name and message as its value, so a
                    // later error with the same id overwrites the earlier one.
                    FirebaseWrapper.getAnalytics().setUserProperty(errorId, message);
                } else {
                    Log.d(TAG, "FirebaseWrapper.getAnalytics is null");
                }
            }
        });
    }

    @Override
    public void logTimedEventBegin(String eventName) {

    }

    @Override
    public void logTimedEventEnd(String eventName) {

    }

    @Override
    public String getSDKVersion() {
        return "11.8.0";
    }

    @Override
    public String getPluginVersion() {
        return "11.8.0";
    }
}
