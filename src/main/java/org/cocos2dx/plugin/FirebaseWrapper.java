/*
 * Keeps one process-wide Firebase Analytics instance and the activity that set it up. onCreate
 * initializes Firebase and enables collection only on the first call. Until then getAnalytics
 * returns null, which callers check before logging.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseWrapper {

    protected static String TAG = "FirebaseWrapper";
    private static FirebaseAnalytics _FirebaseAnalytics = null;
    private static Activity mActivity;

    public static void onCreate(Activity context) {
        // The stored activity is replaced on every call, even though Firebase setup runs only
        // once.
        mActivity = context;
        Log.d(TAG, "FirebaseAnalytics FirebaseWrapper onCreate ");
        if (_FirebaseAnalytics == null) {
            FirebaseApp.initializeApp(context.getApplicationContext());
            _FirebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
            _FirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        }

    }

    public static FirebaseAnalytics getAnalytics(){
        return _FirebaseAnalytics;
    }
    public static Activity getActivity() {
        return mActivity;
    }

}
