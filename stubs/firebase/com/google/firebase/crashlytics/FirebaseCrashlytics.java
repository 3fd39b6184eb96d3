/*
 * Stand-in for Firebase Crashlytics, compiled with the app. The real SDK does not resolve here and
 * needs its own build plugin and Google's servers; this class has only the calls the app makes and
 * writes each recorded exception to the log instead of reporting it.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable t) {
        Log.e("FirebaseCrashlytics", "recordException", t);
    }
}
