package utils;

import android.content.Context;

/**
 * Receives the app's analytics events by name.
 */
public interface EventListener {
    void logEvent(Context context, String eventName);
}
