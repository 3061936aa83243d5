// Stand-in for Firebase Crashlytics (the real one sends crash reports to Google's servers). Here
// the log lines and exceptions go to Logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    /**
     * Needs the default FirebaseApp, as the real SDK does.
     */
    public static synchronized FirebaseCrashlytics getInstance() {
        FirebaseApp.getInstance();
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception recorded", throwable);
    }
}
