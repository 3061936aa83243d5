/*
 * Static UI helpers: a font loader, a request for garbage collection, a fit-to-limits size
 * calculation, and a full-width error dialog. show() keeps the dialog it opened in a static field
 * so dismiss() can close it later from anywhere.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.view.CustomTextView;
import com.dalsarix.photoresizer.view.HeaderTextView;

public class DialogHelper {
    /** The error dialog last shown by show(), closed by dismiss(). */
    private static Dialog shownDialog;

    public static Typeface getTypeface(Context context) {
        // Each call builds a new Typeface from the "segoeui.ttf" asset.
        return Typeface.createFromAsset(context.getAssets(),
                "segoeui.ttf");
    }

    public static void clearCache() {
        // Runs pending finalizers and asks the runtime for garbage collection; the runtime may
        // ignore the request.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    public static int[] getSizeUsingRatio(int bmpwidth, int bmpheight, int widthLimit, int heightLimit) {
        // Scales the bitmap's width-to-height ratio into the limits. For 4000x3000 within 800x800
        // the ratio is 1.333 and ratioWidth is 600, giving {800, 600}. For 3000x4000 the ratio is
        // 0.75 and ratioWidth is 1066, which is over 800, so ratioHeight 600 gives {600, 800}.
        int[] newsize = {widthLimit, heightLimit};
        float bmpratio = (float) bmpwidth / (float) bmpheight;
        float ratioWidth = (float) widthLimit / bmpratio;
        float ratioHeight = (float) heightLimit * bmpratio;
        if (widthLimit <= widthLimit && ratioWidth <= heightLimit) {
            newsize[0] = widthLimit;
            newsize[1] = (int) ratioWidth;
        } else if (ratioHeight <= widthLimit && heightLimit <= heightLimit) {
            newsize[0] = (int) ratioHeight;
            newsize[1] = heightLimit;
        }
        return newsize;
    }

    public static void show(final Activity activity, final String finishMode) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The message text is fixed and does not depend on finishMode.
        dialog.setContentView(R.layout.running_dialog);
        // Cancelable, so back or an outside tap closes the dialog without running the OK handler
        // or finishing the activity.
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the window's current attributes so only the width, height and dim values
        // change.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        HeaderTextView header = dialog.findViewById(R.id.txt_header);
        header.setText(activity.getResources().getString(R.string.error));
        CustomTextView description = dialog.findViewById(R.id.txtDes);
        description.setText(activity.getResources().getString(R.string.check_memory));
        Button okButton = dialog.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact string "finished" closes the calling activity; any other mode
                // just closes the dialog.
                if (finishMode.equals("finished")) {
                    activity.finish();
                }
                dialog.dismiss();
            }
        });
        lp.dimAmount = 0.7f;
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        shownDialog = dialog;
        // The copied parameters (full width and 0.7 dim) are applied after show(), and the dim
        // flag makes the dim amount take effect.
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /** Closes the dialog shown by show(), if it is still showing. */
    public static void dismiss() {
        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
        // Cleared whether or not the dialog was still showing, so a second call does nothing.
        shownDialog = null;
    }
}
