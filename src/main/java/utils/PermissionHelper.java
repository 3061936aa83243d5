package utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalsarix.photoresizer.R;

/**
 * Runtime permissions: reading images and posting notifications.
 */
public class PermissionHelper {

    public enum PermissionType {
        /** READ_MEDIA_IMAGES on Android 13+, READ_EXTERNAL_STORAGE before. */
        IMAGE,
        /** POST_NOTIFICATIONS on Android 13+; nothing to ask before. */
        NOTIFICATION
    }

    private static String[] permissionsOf(PermissionType type) {
        if (type == PermissionType.IMAGE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            }
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        }
        return new String[0];
    }

    public static boolean hasPermission(Context context, PermissionType type) {
        for (String permission : permissionsOf(type)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when Android advises explaining the permission before asking again (it was denied
     * once, not for good).
     */
    public static boolean shouldShowRationale(Activity activity, PermissionType type) {
        for (String permission : permissionsOf(type)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks through a RequestMultiplePermissions launcher; its callback gets the answers.
     */
    public static void requestPermissions(ActivityResultLauncher<String[]> launcher, PermissionType type) {
        launcher.launch(permissionsOf(type));
    }

    /**
     * Explains why the permission is needed. The first time its button asks again through the
     * launcher; when askedBefore is set (the user denied after the explanation) Android won't ask
     * any more, so the button opens the app's settings page instead.
     */
    public static void showPermissionDialog(final Activity activity, String title, final boolean askedBefore,
                                            final PermissionType type, final ActivityResultLauncher<String[]> launcher) {
        int message = type == PermissionType.IMAGE ? R.string.permission_image_rationale
                : R.string.permission_notification_rationale;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setNegativeButton(android.R.string.cancel, null);
        if (askedBefore) {
            builder.setMessage(activity.getString(message) + "\n\n" + activity.getString(R.string.permission_settings_message))
                    .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    });
        } else {
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(launcher, type);
                        }
                    });
        }
        builder.show();
    }
}
