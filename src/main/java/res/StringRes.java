/*
 * Gives each string resource id a Java field name, listed in alphabetical order ignoring case;
 * every field but one shares the exact name of its resource, and the resources themselves hold the
 * text, so wording changes are made there rather than here.
 */
package res;

import com.dalsarix.photoresizer.R;

/** The app's strings by the names the code uses; each constant is the R value of the resource of that name (appName is app_name). */
public final class StringRes {
    /**
     * No instance is ever made; only the static fields are read.
     */
    private StringRes() {
    }

    /**
     * app_name and appName both read R.string.app_name, so they are always equal and either name
     * can be used.
     */
    public static final int app_name = R.string.app_name;
    /**
     * This is the one field whose name differs from its resource; renaming the resource means
     * changing both this field and the one above.
     */
    public static final int appName = R.string.app_name;
    /**
     * From here on each field is named exactly as its resource, so a missing or renamed string
     * resource fails the build at the matching field.
     */
    public static final int belowMinimumMessage = R.string.belowMinimumMessage;
    public static final int best_size = R.string.best_size;
    public static final int button_ok = R.string.button_ok;
    public static final int c = R.string.c;
    public static final int contactButtonText = R.string.contactButtonText;
    public static final int description_feedback = R.string.description_feedback;
    public static final int description_setting_is_required = R.string.description_setting_is_required;
    public static final int developer_feedback_mail = R.string.developer_feedback_mail;
    public static final int deviceInfoLabel = R.string.deviceInfoLabel;
    public static final int dialogMessage = R.string.dialogMessage;
    public static final int dialogTitle = R.string.dialogTitle;
    public static final int dig_length = R.string.dig_length;
    public static final int enterHeightMessage = R.string.enterHeightMessage;
    /**
     * enterPixelHeightMessage and enterPixelWidthMessage are separate resources from
     * enterHeightMessage and enterWidthMessage, so editing one text leaves the other pair
     * unchanged.
     */
    public static final int enterPixelHeightMessage = R.string.enterPixelHeightMessage;
    public static final int enterPixelWidthMessage = R.string.enterPixelWidthMessage;
    public static final int enterWidthMessage = R.string.enterWidthMessage;
    public static final int errorMessage = R.string.errorMessage;
    public static final int errorTitle = R.string.errorTitle;
    public static final int failed_to_resize = R.string.failed_to_resize;
    public static final int failed_to_save = R.string.failed_to_save;
    /**
     * The three folder_name entries are distinct resources, so each message is edited on its own.
     */
    public static final int folder_name_big = R.string.folder_name_big;
    public static final int folder_name_error = R.string.folder_name_error;
    public static final int folder_name_length_error = R.string.folder_name_length_error;
    public static final int G = R.string.G;
    public static final int height = R.string.height;
    public static final int heightHint = R.string.heightHint;
    public static final int image_choose_failed = R.string.image_choose_failed;
    public static final int in_progres = R.string.in_progres;
    public static final int input_size_height = R.string.input_size_height;
    public static final int input_size_width = R.string.input_size_width;
    public static final int invalidValueMessage = R.string.invalidValueMessage;
    public static final int linkedHint = R.string.linkedHint;
    public static final int list_is_empty = R.string.list_is_empty;
    public static final int m0 = R.string.m0;
    public static final int min = R.string.min;
    public static final int n0 = R.string.n0;
    public static final int no_data_found = R.string.no_data_found;
    public static final int no_email_app_found = R.string.no_email_app_found;
    public static final int noImageSelected = R.string.noImageSelected;
    public static final int okButtonText = R.string.okButtonText;
    /**
     * percentage_size1 and percentage_size2 are two distinct resources, not one string with a
     * number appended at run time.
     */
    public static final int percentage_size1 = R.string.percentage_size1;
    public static final int percentage_size2 = R.string.percentage_size2;
    /**
     * pixelHeightHint and pixelWidthHint are separate from heightHint and widthHint, so each pair
     * of hints can be worded apart.
     */
    public static final int pixelHeightHint = R.string.pixelHeightHint;
    public static final int pixelWidthHint = R.string.pixelWidthHint;
    public static final int please_add_height = R.string.please_add_height;
    public static final int please_add_valid_input = R.string.please_add_valid_input;
    public static final int please_add_width = R.string.please_add_width;
    public static final int please_wait = R.string.please_wait;
    public static final int premiumSubtitle = R.string.premiumSubtitle;
    public static final int premiumTitle = R.string.premiumTitle;
    public static final int progress_message = R.string.progress_message;
    public static final int resized_by_app_is = R.string.resized_by_app_is;
    public static final int result_added_view = R.string.result_added_view;
    public static final int result_view_modified_message = R.string.result_view_modified_message;
    public static final int retry = R.string.retry;
    public static final int s = R.string.s;
    /**
     * save_data and save_progress are two resources; neither field is derived from the other.
     */
    public static final int save_data = R.string.save_data;
    public static final int save_progress = R.string.save_progress;
    public static final int setting_is_required = R.string.setting_is_required;
    public static final int share = R.string.share;
    public static final int size_too_small = R.string.size_too_small;
    public static final int supportEmail = R.string.supportEmail;
    public static final int t = R.string.t;
    /**
     * testDeviceId is read from resources like the rest, so its value is set in the resource file,
     * not in code.
     */
    public static final int testDeviceId = R.string.testDeviceId;
    public static final int use_aspect = R.string.use_aspect;
    public static final int v = R.string.v;
    public static final int w = R.string.w;
    public static final int wait = R.string.wait;
    public static final int width = R.string.width;
    public static final int widthHint = R.string.widthHint;
    public static final int you_can_download = R.string.you_can_download;
    public static final int Z = R.string.Z;
}
