package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance Monitoring, which is not served here: the connection is handed
 * back as it is, unmeasured.
 */
public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
