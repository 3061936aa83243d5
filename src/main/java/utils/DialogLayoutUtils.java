package utils;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowManager;

/**
 * Screen size and the size the app's dialogs take on it.
 */
public class DialogLayoutUtils {

    /**
     * The display size in pixels, in the current orientation.
     */
    public static Size getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * 90% of the shorter screen side, so a dialog keeps the same width in landscape.
     */
    public static int getDialogWidth(Context context) {
        Size size = getScreenSize(context);
        return (int) (Math.min(size.getWidth(), size.getHeight()) * 0.9f);
    }

    /**
     * Dialogs are as tall as their content.
     */
    public static int getDialogHeight(Context context) {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * The dialog's current window attributes with the dialog width and height. Call it after
     * show(), once the window exists, and pass the result to setAttributes.
     */
    public static WindowManager.LayoutParams getDialogLayoutParams(Dialog dialog) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = getDialogWidth(dialog.getContext());
        params.height = getDialogHeight(dialog.getContext());
        return params;
    }
}
