package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics: getInstance gives the one instance, and its a.h(null, name,
 * bundle, false) (logEvent) writes the event to the log under the tag "FirebaseAnalytics".
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public final EventLogger a = new EventLogger();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public static final class EventLogger {

        /** Logs the event name with its parameters. */
        public void h(String scope, String name, Bundle params, boolean flag) {
            Log.i("FirebaseAnalytics", "Logging event: " + name + ", params: " + params);
        }
    }
}
