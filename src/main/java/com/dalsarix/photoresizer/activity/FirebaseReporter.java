/*
 * Sends errors to Crashlytics as a log line followed by the exception, and sends named events to
 * Analytics, so one object can serve as both the error listener and the event listener.
 */
package com.dalsarix.photoresizer.activity;

import android.content.Context;
import android.os.Bundle;

import logging.ErrorListener;
import utils.EventListener;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseReporter implements ErrorListener, EventListener {

    @Override
    public void report(Throwable t, String log) {
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.log(log);
        firebaseCrashlytics.recordException(t);
    }

    @Override
    public void logEvent(Context context, String eventName) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // Events are logged with an empty parameter bundle, so only the event name is recorded.
        Bundle params = new Bundle();
        analytics.logEvent(eventName, params);
    }
}
