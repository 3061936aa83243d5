/*
 * Shows one card per image URI in a RecyclerView, with its pixel size and file size, and offers
 * crop, resize and share actions on each card. bindItem fills each card. For odd positions it
 * compares the file size with the item just before it and plays a grow-then-shrink animation over
 * the result. Crop choices pass through one or two dialogs (option list, ratio list, or typed
 * size) and end in startCrop, which opens CropActivity. Sharing first asks the app's ad manager
 * for an interstitial, and the onAdDismissed callback opens ShareImageActivity for the position
 * stored before the ad. Crop and resize are refused with an alert while BatchResizeService is
 * running.
 */
package adapters;

import ads.AdCallback;

import utils.AdsHelper;
import utils.ExifHelper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.activity.CropActivity;
import com.dalsarix.photoresizer.activity.FirebaseReporter;
import com.dalsarix.photoresizer.activity.PhotoResizerApplication;
import com.dalsarix.photoresizer.activity.PremiumActivity;
import com.dalsarix.photoresizer.activity.ShareImageActivity;
import com.dalsarix.photoresizer.service.BatchResizeService;
import com.dalsarix.photoresizer.view.CustomTextView;
import com.dalsarix.photoresizer.view.HeaderTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import listeners.PickListener;

import adconfig.AdPlacement;

import utils.DialogLayoutUtils;
import dialogs.DialogHelper;

// adapter listing photos with crop, resize and share actions
public class PhotoAdapter extends RecyclerView.Adapter implements AdCallback {

    /**
     * Holds the ad manager and ad config used by showInterstitialAd; when it is null, sharing
     * skips the ad entirely.
     */
    private final PhotoResizerApplication app;
    /**
     * Image URIs indexed by adapter position. An entry may be null, and bindItem then shows "---"
     * in place of size details.
     */
    ArrayList photoUris;
    Context context;
    String[] sizeOptions;
    String[] percentOptions;
    String[] cropOptions;
    String[] ratioOptions;
    String[] sizeOptionNames;
    Typeface typeface;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Screen width in pixels, read once in the constructor and used only there to pick between the
     * two preset size lists.
     */
    float screenWidth;
    PickListener resizeListener;
    AnimationSet animationSet;
    Animation scaleInAnimation;
    Animation scaleOutAnimation;
    /**
     * True means the size-difference animation should still play the next time that position shows
     * a reduction; showSizeDifference clears it and resetAnimationState sets it again.
     */
    boolean[] animationPending;
    private ActivityResultLauncher resultLauncher;
    /**
     * Position of the item whose share was requested, kept here because onAdDismissed takes no
     * argument and must know which image to share once the ad closes.
     */
    private int position;

    public PhotoAdapter(Activity context, ArrayList imagePaths, PhotoResizerApplication app, ActivityResultLauncher resultLauncher) {

        this.context = context;
        this.app = app;
        this.resultLauncher = resultLauncher;
        photoUris = imagePaths;
        // There is one animation flag per item, sized from the list at construction. Positions
        // must stay within this initial size, or the animationPending lookups go out of range.
        animationPending = new boolean[imagePaths.size()];
        // The hosting activity must implement PickListener, or this cast throws ClassCastException
        // and the adapter cannot be built; resize taps are routed to it.
        resizeListener = (PickListener) context;

        cropOptions = new String[]{context.getResources().getString(R.string.cropper_option_free_crop), context.getResources().getString(R.string.cropper_option_specified_ratio), context.getResources().getString(R.string.cropper_option_specified_size)};
        ratioOptions = new String[]{"1:1", "2:3", "3:4", "4:3", "9:16", "16:9", context.getResources().getString(R.string.other)};
        percentOptions = new String[]{"25%", "40%", "50%", "75%", context.getResources().getString(R.string.other)};
        typeface = DialogHelper.getTypeface(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferencesEditor = preferences.edit();
        screenWidth = DialogLayoutUtils.getScreenSize(context).getWidth();
        Arrays.fill(animationPending, true);
        // Screens up to 720 px wide get the shorter lists (9 entries each, largest preset 1280).
        // Wider screens get 11 entries each, up to 2550. In every list the last entry is the
        // localized "other".
        if (screenWidth <= 720) {
            sizeOptions = new String[]{"128", "256", "512", "720", "851", "1024", "1080", "1280", context.getResources().getString(R.string.other)};
            sizeOptionNames = new String[]{"1080 * 1080", "851 * 315", "1080 * 1920", "1920 * 1080", "1280 * 720", "720 * 1280", "1920 * 1024", "1500 * 500", context.getResources().getString(R.string.other)};
        } else {
            sizeOptions = new String[]{"256", "512", "720", "851", "1024", "1080", "1280", "1920", "2550", "1500", context.getResources().getString(R.string.other)};
            sizeOptionNames = new String[]{"1080 * 1080", "851 * 315", "1080 * 1920", "1920 * 1080", "1280 * 720", "720 * 1280", "1920 * 1024", "2550 * 3300", "1500 * 500", "3072 * 1920", context.getResources().getString(R.string.other)};
        }
        // Grows from zero to full size over 500 ms, pivoting on the view's top-left corner because
        // both pivot values are 0 relative to the view itself.
        scaleInAnimation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
        scaleInAnimation.setFillAfter(false);
        scaleInAnimation.setDuration(500);

        // Starts 1500 ms after the set begins and shrinks back to zero over 500 ms. The view is
        // therefore fully shown from 500 to 1500 ms and is gone from sight at 2000 ms.
        scaleOutAnimation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
        scaleOutAnimation.setFillAfter(true);
        scaleOutAnimation.setStartOffset(1500);
        scaleOutAnimation.setDuration(500);

        // Passing true makes both scales share one interpolator. Fill-after on the set keeps the
        // final zero scale, so the diff text stays hidden after playing until the animation is
        // started again.
        animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleInAnimation);
        animationSet.addAnimation(scaleOutAnimation);
        animationSet.setFillAfter(true);
    }

    @Override
    public int getItemCount() {
        return photoUris.size();
    }

    /**
     * Passes the crop mode to CropActivity as extras: the ratio string ("NoRestriction", a preset
     * like "4:3", or a typed "W:H"), the item position, and whether the typed numbers are an exact
     * pixel size (true) rather than an aspect ratio.
     */
    private void startCrop(Context context, int position, Uri imageUri, String ratio, boolean adjustSize) {
        Intent intent = new Intent(this.context, CropActivity.class);
        intent.putExtra("valueOfPosition", ratio);
        intent.putExtra("positionIs", position);
        intent.putExtra("adjectsize", adjustSize);
        intent.setData(imageUri);
        context.startActivity(intent);
    }

    // interstitial ad
    private void showInterstitialAd(int position) {
        // Saved before the ad is requested so that onAdDismissed, whether called by the ad manager
        // or directly below, shares this item.
        this.position = position;

        if (app != null) {

            // Looks up the ad unit for this placement, falling back to 0 when the config has no
            // entry.
            int interstitialAdId = app.adConfig.getInt(AdPlacement.RECYCLER_PHOTO_ADAPTER_INTERSTITIAL, 0);

            app.adManager.showInterstitial((Activity) context, interstitialAdId, this);
        } else {

            // With no application object there is no ad to show, so the dismissal path runs at
            // once and the image is shared without delay.
            onAdDismissed();
        }
    }

    /**
     * AdCallback hook that opens the premium screen through the launcher supplied by the activity,
     * so that activity receives the result.
     */
    @Override
    public void openPremium() {
        Intent intent = new Intent(context, PremiumActivity.class);
        resultLauncher.launch(intent);
    }

    /**
     * Sends the image at this position to ShareImageActivity as the intent data; reached only
     * through onAdDismissed.
     */
    private void shareImage(int position) {
        Intent startIntent = new Intent(context, ShareImageActivity.class);
        startIntent.setData((Uri) photoUris.get(position));
        context.startActivity(startIntent);
    }

    /**
     * Writes "W*Hpx" plus an approximate file size into the text view. Dimensions come from the
     * decoded bitmap bounds and are swapped for 90 or 270 degree EXIF rotation. For example, a
     * 3000x4000 image of 2,621,440 bytes shows "3000*4000px (~2.5MB)". Any failure is printed and
     * reported, and the text is left as it was.
     */
    private void showImageInfo(Uri imageUri, TextView imageInfoTextView) {
        try {
            BitmapFactory.Options bitmapFactoryOptions = AdsHelper.getBitmapOptions(context, imageUri, new FirebaseReporter());
            int height = bitmapFactoryOptions.outHeight;
            int width = bitmapFactoryOptions.outWidth;
            int orientation = ExifHelper.getRotation(context, imageUri, new FirebaseReporter());
            // A photo stored landscape but tagged as rotated a quarter turn is displayed portrait,
            // so width and height trade places to match what the user sees.
            if (orientation != 0 && (orientation == 90 || orientation == 270)) {
                height = bitmapFactoryOptions.outWidth;
                width = bitmapFactoryOptions.outHeight;
            }
            // The file size comes from the content resolver's descriptor, so it works for content
            // URIs without a file path. A null descriptor leaves the text unchanged.
            AssetFileDescriptor assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(imageUri, "r");
            if (assetFileDescriptor != null) {
                long fileSize = assetFileDescriptor.getLength();
                assetFileDescriptor.close();
                // Over 1 MiB shows MB and over 1 KiB shows KB, with up to two decimals. A size of
                // 1024 bytes or less, or the unknown length of -1, shows dimensions only. For
                // example, 512,000 bytes gives "~500KB".
                if (fileSize > 1048576) {
                    imageInfoTextView.setText(width + "*" + height + "px (~" + new DecimalFormat("##.##").format(fileSize / 1048576f) + "MB)");
                } else if (fileSize > 1024) {
                    imageInfoTextView.setText(width + "*" + height + "px (~" + new DecimalFormat("##.##").format(fileSize / 1024f) + "KB)");
                } else {
                    imageInfoTextView.setText(width + "*" + height + "px");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new FirebaseReporter().report(e, "Exception");
        }
    }

    /**
     * Compares the file at uri1 (the earlier item) with uri2 (this item) and shows how much
     * smaller the second is. The result appears only when it is between 1 and 99 percent;
     * otherwise both text views are hidden. Errors are printed and reported.
     */
    private void showSizeDifference(Uri uri1, Uri uri2, TextView percentTextView, TextView diffTextView, int position) {
        try {
            // Each descriptor is closed right after reading its length. A missing descriptor
            // leaves the size at 0, which later hides the result.
            AssetFileDescriptor assetFileDescriptor1 = context.getContentResolver().openAssetFileDescriptor(uri1, "r");
            long fileSize1 = 0L;
            if (assetFileDescriptor1 != null) {
                fileSize1 = assetFileDescriptor1.getLength();
                assetFileDescriptor1.close();
            }
            AssetFileDescriptor assetFileDescriptor2 = context.getContentResolver().openAssetFileDescriptor(uri2, "r");
            long fileSize2 = 0L;
            if (assetFileDescriptor2 != null) {
                fileSize2 = assetFileDescriptor2.getLength();
                assetFileDescriptor2.close();
            }
            // calculating the file size difference and size change percent
            long fileSizeDiff = 0L;
            long percentChange = 0L;
            // Both sizes must be positive. Otherwise the difference and percent stay 0, and the
            // range check below hides both views.
            if (fileSize1 > 0 && fileSize2 > 0) {
                fileSizeDiff = fileSize1 - fileSize2;
                // Integer arithmetic truncates the percent. For example, 2,000,000 to 500,000
                // bytes gives a difference of 1,500,000 and 75 percent, shown as "75%" and
                // "~1.43MB". If the second file is larger, the percent is negative and nothing is
                // shown.
                percentChange = 100 * fileSizeDiff / fileSize1;
            }
            // Zero means no change, and 100 could only mean an empty result, so both fall to the
            // hidden branch along with increases.
            if (percentChange > 0 && percentChange < 100) {
                percentTextView.setText(new DecimalFormat("##.##").format(percentChange) + "% " + context.getResources().getString(R.string.reduced));

                if (fileSizeDiff > 1048576) {
                    diffTextView.setText(
                            context.getResources().getString(R.string.compressed_by) + " " + new DecimalFormat("##.##").format(percentChange) + "% ("
                                    + context.getResources().getString(R.string.reduced) + " ~"
                                    + new DecimalFormat("##.##").format(fileSizeDiff / 1048576f) + "MB)");
                } else {
                    diffTextView.setText(
                            context.getResources().getString(R.string.compressed_by) + " " + new DecimalFormat("##.##").format(percentChange) + "% ("
                                    + context.getResources().getString(R.string.reduced) + " ~"
                                    + new DecimalFormat("##.##").format(fileSizeDiff / 1024f) + "KB)");
                }
                percentTextView.setVisibility(View.VISIBLE);
                diffTextView.setVisibility(View.VISIBLE);
                // The animation plays automatically only once per position; later rebinds show the
                // text without it until resetAnimationState or a tap on the percent text.
                if (animationPending[position]) {
                    diffTextView.startAnimation(animationSet);
                    animationPending[position] = false;
                }

            } else {
                percentTextView.setVisibility(View.GONE);
                diffTextView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            new FirebaseReporter().report(e, "Exception");
        }
    }

    /**
     * Shows a list dialog in one of two modes. "cropOption" lists free, ratio and size cropping.
     * Any other value lists the ratio presets. Picking "ratio" in the first mode reopens this
     * method in ratio mode, so the user moves from one dialog to the next.
     */
    private void showCropOptionsDialog(Context context, int position, Uri imageUri, String optionType) {
        final Dialog optionDialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog);
        optionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optionDialog.setContentView(R.layout.alert_options_list);
        optionDialog.setCancelable(true);
        ListView optionList = optionDialog.findViewById(R.id.optionListView);
        ArrayAdapter listAdapter = null;
        // crop option dialog
        if (optionType.equals("cropOption")) {
            ((HeaderTextView)optionDialog.findViewById(R.id.alert_title)).setText(context.getResources().getString(R.string.cropper_option));
            listAdapter = new ArrayAdapter<String>(context, R.layout.alert_list_item, R.id.alert_item_text, cropOptions);
        } else {
            ((HeaderTextView)optionDialog.findViewById(R.id.alert_title)).setText(context.getResources().getString(R.string.cropper_select_ratio));
            listAdapter = new ArrayAdapter<String>(context, R.layout.alert_list_item, R.id.alert_item_text, ratioOptions);
        }
        optionList.setAdapter(listAdapter);
        // Each choice starts the next step before this dialog is dismissed, so the follow-up
        // dialog or crop screen is already on its way when this one closes.
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
                if (optionType.equals("cropOption")) {
                    if (which == 0) {
                        // No Restriction
                        startCrop(context, position, imageUri, "NoRestriction", false);
                    } else if (which == 1) {
                        // Opens the ratio list as a new dialog for the same item; the current
                        // dialog is dismissed after this returns.
                        showCropOptionsDialog(context, position, imageUri, "ratioOption");
                    } else {
                        try {
                            showSizeInputDialog(position, imageUri, "Size");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Index 6 is the final "other" entry of ratioOptions, which asks for a typed
                    // aspect ratio. Indices 0 to 5 pass their text, such as "16:9", straight to
                    // the crop screen.
                    if (which == 6) {
                        try {
                            showSizeInputDialog(position, imageUri, "RatioSize");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        startCrop(context, position, imageUri, ratioOptions[which], false);
                    }
                }
                optionDialog.dismiss();
            }

        });
        // The animation style is set before show() so the enter animation uses it. Layout params
        // and the dim flag are applied after show() so they reach the window the dialog has just
        // attached.
        optionDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        optionDialog.show();
        optionDialog.getWindow().setAttributes(DialogLayoutUtils.getDialogLayoutParams(optionDialog));
        optionDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


    }

    /**
     * Scans the system's running-service list for a component whose class name matches the given
     * class exactly; used to block editing while a batch resize runs.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // custom size input dialog
    private void showSizeInputDialog(int position, Uri imageUri, String inputMode) {
        // Builds the dialog for typed values. In "Size" mode the two numbers are a pixel width and
        // height, capped by the image's own displayed dimensions. In "RatioSize" mode they are
        // aspect parts with no cap. Valid input starts the crop and closes the dialog; invalid
        // input shows an error and keeps it open.
        final Dialog sizeInputDialog = new Dialog(this.context, android.R.style.Theme_DeviceDefault_Dialog);
        sizeInputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sizeInputDialog.setContentView(R.layout.alert_size_input);
        sizeInputDialog.setCancelable(true);

        // Dimensions are read for the item at this position, then swapped for quarter-turn
        // rotation. For example, a 4000x3000 file tagged 90 degrees is capped at width 3000 and
        // height 4000.
        BitmapFactory.Options bitmapFactoryOptions = AdsHelper.getBitmapOptions(this.context, (Uri) this.photoUris.get(position),
                new FirebaseReporter());
        int width = bitmapFactoryOptions.outWidth;
        int height = bitmapFactoryOptions.outHeight;
        int orientation = ExifHelper.getRotation(this.context, (Uri) this.photoUris.get(position),
                new FirebaseReporter());
        // converting width and height when orientation is not normal (right or left)
        if (orientation != 0 && (orientation == 90 || orientation == 270)) {
            height = bitmapFactoryOptions.outWidth;
            width = bitmapFactoryOptions.outHeight;
        }

        final EditText widthEditText = sizeInputDialog.findViewById(R.id.widthEditText);
        final EditText heightEditText = sizeInputDialog.findViewById(R.id.heightEditText);


        final CustomTextView errorTextView = sizeInputDialog.findViewById(R.id.errorTextView);

        widthEditText.setTypeface(typeface);
        heightEditText.setTypeface(typeface);
        errorTextView.setTypeface(typeface);
        Button okButton = sizeInputDialog.findViewById(R.id.alert_button);

        okButton.setTypeface(typeface);
        if (inputMode.equals("Size")) {
            ((HeaderTextView)sizeInputDialog.findViewById(R.id.alert_title)).setText(this.context.getResources().getString(R.string.cropper_specify_size));
            widthEditText.setHint(this.context.getResources().getString(R.string.width));
            heightEditText.setHint(this.context.getResources().getString(R.string.height));
        } else {
            ((HeaderTextView)sizeInputDialog.findViewById(R.id.alert_title)).setText(this.context.getResources().getString(R.string.cropper_enter_aspect_ratio));
            widthEditText.setHint(this.context.getResources().getString(R.string.aspect_x));
            heightEditText.setHint(this.context.getResources().getString(R.string.aspect_y));
        }

        // Any edit to either field hides the error message, so a stale error does not stay visible
        // while the user corrects the input.
        widthEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                errorTextView.setVisibility(View.GONE);
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });

        heightEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                errorTextView.setVisibility(View.GONE);
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });

        // Final copies let the click listener below compare input against the rotated image size.
        final int maxWidth = width;
        final int maxHeight = height;

        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                try {
                    // An empty width is reported first. Only when width is filled is the
                    // empty-height message shown. The wording depends on the mode, and the dialog
                    // stays open.
                    if (widthEditText.getText().toString().equals("") || heightEditText.getText().toString().equals("")) {

                        if (widthEditText.getText().toString().equals("")) {
                            errorTextView.setVisibility(View.VISIBLE);
                            if (inputMode.equals("Size")) {
                                errorTextView.setText(PhotoAdapter.this.context.getResources().getString(R.string.enter_valid_width));
                            } else {
                                errorTextView.setText(PhotoAdapter.this.context.getResources().getString(R.string.enter_valid_aspect_x));
                            }

                        } else {
                            errorTextView.setVisibility(View.VISIBLE);
                            if (inputMode.equals("Size")) {
                                errorTextView.setText(PhotoAdapter.this.context.getResources().getString(R.string.enter_valid_height));
                            } else {
                                errorTextView.setText(PhotoAdapter.this.context.getResources().getString(R.string.enter_valid_aspect_y));
                            }
                        }
                        return;
                    }
                    // Non-numeric or out-of-range text makes parseInt throw NumberFormatException,
                    // which the catch below prints and reports, leaving the dialog open without an
                    // error message.
                    int targetWidth = Integer.parseInt(widthEditText.getText().toString());
                    int targetHeight = Integer.parseInt(heightEditText.getText().toString());

                    // target size must not equal 0
                    if (targetWidth != 0 && targetHeight != 0) {
                        // Only pixel sizes are checked against the image. Width is checked before
                        // height, so when both exceed the cap only the width limit is shown.
                        if (inputMode.equals("Size")) {
                            if (targetWidth > maxWidth) {
                                errorTextView.setVisibility(View.VISIBLE);
                                if (inputMode.equals("Size")) {
                                    errorTextView.setText(PhotoAdapter.this.context.getResources()
                                            .getString(R.string.photo_width_limit_reached) + " " + maxWidth);
                                }

                            } else if (targetHeight > maxHeight) {
                                errorTextView.setVisibility(View.VISIBLE);
                                if (inputMode.equals("Size")) {
                                    errorTextView.setText(PhotoAdapter.this.context.getResources()
                                            .getString(R.string.photo_height_limit_reached) + " " + maxHeight);
                                }

                            } else {
                                errorTextView.setVisibility(View.GONE);
                                // The typed values are joined as "W:H", for example "1080:1920".
                                // The adjustSize flag passed to startCrop tells CropActivity
                                // whether these are exact pixels (Size mode) or only a ratio.
                                String ratio = String.valueOf(targetWidth) + ":" + String.valueOf(targetHeight);
                                if (inputMode.equals("Size")) {
                                    startCrop(PhotoAdapter.this.context, position, imageUri, ratio, true);
                                } else {
                                    startCrop(PhotoAdapter.this.context, position, imageUri, ratio, false);
                                }

                                sizeInputDialog.dismiss();
                            }

                        } else {
                            // Aspect-ratio input has no upper bound, so any pair of non-zero
                            // integers goes straight to the crop screen.
                            errorTextView.setVisibility(View.GONE);
                            String ratio = String.valueOf(targetWidth) + ":" + String.valueOf(targetHeight);
                            if (inputMode.equals("Size")) {
                                startCrop(PhotoAdapter.this.context, position, imageUri, ratio, true);
                            } else {
                                startCrop(PhotoAdapter.this.context, position, imageUri, ratio, false);
                            }
                            sizeInputDialog.dismiss();
                        }


                    } else {
                        // A zero in either field is rejected here, since it would give an empty
                        // side or a degenerate ratio.
                        errorTextView.setVisibility(View.VISIBLE);

                        errorTextView.setText(PhotoAdapter.this.context.getResources().getString(R.string.enter_valid_number_no_zero));
                    }

                } catch (Exception e) {
                    // Parse failures and any other error in validation land here, so the click has
                    // no effect beyond the report.
                    e.printStackTrace();
                    new FirebaseReporter().report(e, "Exception");
                }
            }
        });
        sizeInputDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        sizeInputDialog.show();
        sizeInputDialog.getWindow().setAttributes(DialogLayoutUtils.getDialogLayoutParams(sizeInputDialog));
        sizeInputDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Simple alert telling the user a batch resize is in progress, shown in place of the crop or
     * resize action; its OK button only dismisses it.
     */
    private void showBatchBusyDialog() {
        final Dialog serviceRunningAlert = new Dialog(this.context, android.R.style.Theme_DeviceDefault_Dialog);
        serviceRunningAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        serviceRunningAlert.setContentView(R.layout.alert_service_running);
        serviceRunningAlert.setCancelable(true);
        TextView alertTitle = serviceRunningAlert.findViewById(R.id.alert_title);
        alertTitle.setText(this.context.getResources().getString(R.string.alert));
        TextView alertMessage = serviceRunningAlert.findViewById(R.id.alert_message);
        alertMessage.setText(this.context.getResources().getString(R.string.batch_resize_running));
        Button okButton = serviceRunningAlert.findViewById(R.id.alert_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                serviceRunningAlert.dismiss();
            }
        });

        serviceRunningAlert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        serviceRunningAlert.show();
        serviceRunningAlert.getWindow().setAttributes(DialogLayoutUtils.getDialogLayoutParams(serviceRunningAlert));
        serviceRunningAlert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * The framework hands back holders created by onCreateViewHolder, so the cast to
     * PhotoViewHolder holds for every item.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PhotoViewHolder) holder, position);
    }

    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflates against the parent without attaching, as RecyclerView requires, so the parent's
        // layout params apply to the card.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
        return new PhotoViewHolder(itemView);
    }

    /**
     * Each position reports its own view type, so the RecyclerView keeps holders for different
     * positions in separate pools rather than reusing one card's views for another position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Runs after the interstitial closes, or at once when there is no application object, and
     * shares the item saved in the position field.
     */
    @Override
    public void onAdDismissed() {
        shareImage(position);
    }

    /**
     * Ids are simply the positions, so an item's id changes if items before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Marks the position to play the size-difference animation again, then asks the RecyclerView
     * to rebind it so showSizeDifference runs and starts it. Position must be within the array
     * sized at construction.
     */
    public void resetAnimationState(int position) {
        animationPending[position] = true;
        notifyItemChanged(position);
    }

    /**
     * Fills one card: the thumbnail, the info text and, for odd positions, the size comparison
     * with the previous item. It then sets click handlers that capture this position. Any later
     * insertion or removal needs a rebind so these handlers point at the right item.
     */
    public void bindItem(PhotoViewHolder holder, int position) {

        holder.infoText.setTypeface(typeface);
        holder.diffText.setTypeface(typeface);
        holder.percentText.setTypeface(typeface);
        // Glide is told to use no disk or memory cache, so every bind decodes the image afresh
        // from its URI and a file rewritten under the same URI is shown as it is now.
        Uri imageUri = (Uri) photoUris.get(position);

        // load the thumbnail
        Glide.with(context).load(imageUri).error(R.drawable.image_placeholder).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(holder.thumbnail);

        // A null URI gets the "---" placeholder and skips both info and comparison; the thumbnail
        // falls back to Glide's error drawable set above.
        if (imageUri == null) {
            holder.infoText.setText("---");

        } else {
            // show file size and dimension information
            showImageInfo(imageUri, holder.infoText);
            // on odd positions, compare with the previous item
            if (position % 2 != 0) {
                // Items come in pairs, with the even position as the earlier file and the odd
                // position as the one compared against it. Position 3 compares with position 2,
                // and position 0 never shows a comparison.
                showSizeDifference(
                        (Uri) photoUris.get(position - 1),
                        imageUri,
                        holder.percentText,
                        holder.diffText, position);
            }
        }
        // Tapping the percent label replays the grow-then-shrink animation on the diff text, which
        // is otherwise left at zero scale after its first run.
        holder.percentText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                holder.diffText.startAnimation(animationSet);
            }
        });
        // Crop is blocked while BatchResizeService runs. Otherwise, the crop options dialog opens
        // for a non-null URI at this position.
        holder.cropLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!PhotoAdapter.this.isServiceRunning(BatchResizeService.class)) {
                    if (photoUris.get(position) != null && position <= photoUris.size()
                            - 1) {
                        showCropOptionsDialog(PhotoAdapter.this.context, position, (Uri) photoUris.get(position),
                                "cropOption");
                    }
                } else {
                    showBatchBusyDialog();
                }
            }
        });
        // Resize follows the same batch-service check as crop and then hands the position and URI
        // to the activity through PickListener.
        holder.resizeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!PhotoAdapter.this.isServiceRunning(BatchResizeService.class)) {
                    if (photoUris.get(position) != null && position <= photoUris.size()
                            - 1) {
                        resizeListener.onImageSelected(position, (Uri) photoUris.get(position));
                    }
                } else {
                    showBatchBusyDialog();
                }
            }
        });
        // Sharing does not check the batch service. It goes through the interstitial ad first, and
        // the share screen opens from onAdDismissed.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (photoUris.get(position) != null && position <= photoUris.size()
                        - 1) {
                    showInterstitialAd(position);
                }
            }
        });
    }

    /**
     * Caches the card's child views once per inflation so bindItem can set text and listeners
     * without further lookups.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        RelativeLayout cropLayout;
        RelativeLayout resizeLayout;
        TextView infoText;
        TextView diffText;
        TextView percentText;
        ImageButton shareButton;

        public PhotoViewHolder(View itemView) {

            super(itemView);
            thumbnail = itemView.findViewById(R.id.photo);
            cropLayout = itemView.findViewById(R.id.selectFrame);
            resizeLayout = itemView.findViewById(R.id.shareButton);
            infoText = itemView.findViewById(R.id.imageInfoTextView);
            diffText = itemView.findViewById(R.id.diffTextView);
            percentText = itemView.findViewById(R.id.percentTextView);
            shareButton = itemView.findViewById(R.id.imageShare);
        }
    }
}
