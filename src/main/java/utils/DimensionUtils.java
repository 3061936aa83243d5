package utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Unit conversion and a short device description for support mails.
 */
public class DimensionUtils {

    /**
     * Rounds to the nearest pixel: 15dp at density 3 is 45px. Int arguments widen to float.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * One line each for the device, the Android version, the app version and the screen.
     */
    public static String getDeviceInfo(Context context) {
        String appVersion = "unknown";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "App version: " + appVersion + "\n"
                + "Screen: " + metrics.widthPixels + "x" + metrics.heightPixels + "px, " + metrics.densityDpi + "dpi";
    }
}
