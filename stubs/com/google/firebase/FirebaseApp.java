// Stand-in for Firebase's FirebaseApp (the real one connects the app to Google's servers). Here it
// only marks the default app as set up, which the Crashlytics stand-in requires like the real SDK.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
            Log.i("FirebaseApp", "default app initialized for " + context.getPackageName());
        }
        return defaultApp;
    }

    /**
     * Like the real SDK: fails when initializeApp has not run in this process.
     */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        return defaultApp;
    }
}
