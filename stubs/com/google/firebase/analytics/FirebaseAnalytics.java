package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics: getInstance gives the one instance, and its logEvent writes
 * the event to the log under the tag "FirebaseAnalytics".
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs the event name with its parameters. */
    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Logging event: " + name + ", params: " + params);
    }
}
