/*
 * Sends a message and then the throwable to Crashlytics, as a log line followed by a logged
 * exception.
 */
package com.dalsarix.photoresizer.activity;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsTracker {
    public static void report(Throwable e, String message) {
        Crashlytics.log(message);
        Crashlytics.logException(e);
    }
}
