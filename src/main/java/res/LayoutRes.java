package res;

import com.dalsarix.photoresizer.R;

/** The app's layouts by the names the code uses; each constant is the R value of the resource of that name, written in lower case with underscores as file names must be. */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int activity_crop = R.layout.activity_crop;
    public static final int activityPremium = R.layout.activity_premium;
    public static final int confirm_checkbox_message_dialog = R.layout.confirm_checkbox_message_dialog;
    public static final int dialogMessage = R.layout.dialog_message;
    public static final int e = R.layout.e;
    public static final int f = R.layout.f;
    public static final int notification_permission_dialog = R.layout.notification_permission_dialog;
    public static final int photo_resizer_activity = R.layout.photo_resizer_activity;
    public static final int resize_options_dialog = R.layout.resize_options_dialog;
    public static final int result_exit_dialog = R.layout.result_exit_dialog;
    public static final int result_folder_dialog = R.layout.result_folder_dialog;
    public static final int result_format_dialog = R.layout.result_format_dialog;
}
