/*
 * Static helper that initializes Firebase from the given context, then writes a log line and
 * records the throwable in Crashlytics.
 */
package com.dalsarix.photoresizer.activity;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class CrashReporter {
    public static void recordException(Context context, Throwable ex, String log) {
        FirebaseApp.initializeApp(context);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(log);
        crashlytics.recordException(ex);
    }
}
