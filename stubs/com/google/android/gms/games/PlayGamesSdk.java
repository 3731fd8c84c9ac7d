package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Play Games Services v2, a sign-in service that is not served here: it only
 * notes that the app started it.
 */
public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        Log.i("PlayGamesSdk", "initialize " + context.getPackageName());
    }
}
