/*
 * Connects a host activity that also serves as the picker view to a configured MediaPicker for
 * choosing several images at once. The constructor checks the host, registers the permission
 * launcher, builds every item style and the picker, and hands the picker's view to the host. After
 * that, the host's lifecycle calls and the picker's listener callbacks both come through here.
 * Permission results reload the picker, picked images start PhotoResizerActivity and finish the
 * host, and errors show either a dialog or an error view. Two flags, permissionRequested and
 * pickerShown, carry state from one call to the next.
 */
package com.dalsarix.photoresizer.imageitempicker;

import utils.PermissionHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import config.AspectRatio;
import config.PickerConfig;

import com.dalsarix.photoresizer.activity.FirebaseReporter;
import com.dalsarix.photoresizer.activity.PhotoResizerActivity;
import com.dalsarix.photoresizer.activity.PhotoResizerApplication;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import picker.MediaPicker;
import picker.MediaPickerConfig;

import res.AnimRes;
import res.ColorRes;
import res.DrawableRes;
import res.StringRes;

import picker.ImagePickerPresenter;
import picker.ImagePickerView;

import style.ItemStyle;

/**
 * Acts both as the presenter the host view calls into and as the listener the MediaPicker reports
 * to, so picker events go back to the host through the same object.
 */
public class ImagePickerController implements ImagePickerPresenter, MediaPicker.Listener {
    /**
     * contextRef, activityRef and pickerViewRef all wrap the same builder context, so each may be
     * empty after the host is collected and every use checks get() first; onDestroy clears only
     * the latter two.
     */
    private WeakReference<Context> contextRef = null;
    private WeakReference<Activity> activityRef = null;
    private WeakReference<ImagePickerView> pickerViewRef;

    /**
     * Stays null when the application is not a PhotoResizerApplication; onError then always falls
     * back to the error view.
     */
    private WeakReference<PhotoResizerApplication> appRef;
    private FirebaseReporter firebaseReporter;

    private MediaPicker imagePicker;

    /**
     * AndroidX requires registerForActivityResult before the activity reaches STARTED, so the
     * controller has to be built early in the host's lifecycle, such as in onCreate.
     */
    private ActivityResultLauncher permissionLauncher;

    // Set once the permission was asked for here, so a later denial can lead to the app settings.
    private boolean permissionRequested = false;
    // Set once the picker was shown; the gallery guide opens with the first showing.
    private boolean pickerShown = false;

    /**
     * Fails fast with a RuntimeException unless the context is non-null, implements
     * ImagePickerView and is an Activity; it must also be an AppCompatActivity for the launcher
     * registration cast.
     */
    public ImagePickerController(Builder builder) {
        if (builder.context == null)
            throw new RuntimeException("Context Cannot Be Null");
        contextRef = new WeakReference<>(builder.context);

        if (!(builder.context instanceof ImagePickerView))
            throw new RuntimeException("MediaPickerView can not be null");
        pickerViewRef = new WeakReference<>((ImagePickerView) builder.context);
        firebaseReporter = new FirebaseReporter();

        if (!(builder.context instanceof Activity))
            throw new RuntimeException("Context should be an Activity");
        activityRef = new WeakReference((Activity) builder.context);

        // The callback receives a map from each requested permission to its grant result and
        // forwards it to onPermissionsResult.
        permissionLauncher = ((AppCompatActivity) builder.context).registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onPermissionsResult(result));

        if (activityRef.get() != null && activityRef.get().getApplication() instanceof PhotoResizerApplication)
            appRef = new WeakReference<>((PhotoResizerApplication) activityRef.get().getApplication());

        // The builder still holds the context strongly, so this is non-null here; if it were
        // skipped, imagePicker would stay null, and each method that uses it checks for that.
        if (contextRef.get() != null) {
            // Extensions are lowercase and without dots; they are passed to setFileExtensions to
            // limit which files the picker lists.
            String[] formats = new String[]{"jpg", "jpeg", "png",
                    "webp"};

            // Header Properties
            int headerCheckColor = ContextCompat.getColor(contextRef.get(), ColorRes.headerCheck);
            int headerMessageColor = ContextCompat.getColor(contextRef.get(), ColorRes.headerMessage);
            int headerDoneIconColor = ContextCompat.getColor(contextRef.get(), ColorRes.headerDoneIcon);

            int headerCameraIconColor = ContextCompat.getColor(contextRef.get(), ColorRes.headerDoneIcon);
            int headerSpinnerColor = ContextCompat.getColor(contextRef.get(), ColorRes.headerMessage);

            int selectionBoxColor = ContextCompat.getColor(contextRef.get(), ColorRes.selectionBox);

            // Panel Properties
            int panelColor = ContextCompat.getColor(contextRef.get(), ColorRes.panel);
            int panelPressedColor = ContextCompat.getColor(contextRef.get(), ColorRes.panel);

            // Placeholder Image
            ItemStyle.Builder placeHolderImageStyle = ItemStyle.builder(contextRef.get())
                    .setRounded(true)
                    .setCornerRadius(12)
                    .setTextColors(headerDoneIconColor, headerDoneIconColor)
                    .setTextSize(14)
                    .setFontName("Roboto-Regular_0.ttf")
                    .setGravity(Gravity.CENTER)
                    .setViewType(3)
                    .setScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setLoadingImage("load_image", 50, 50)
                    .setErrorImage("img_error");


            // Selected Item Placeholder
            ItemStyle.Builder selectedImageStyle = ItemStyle.builder(contextRef.get())
                    .setRounded(true)
                    .setCornerRadius(8)
                    .setViewType(2)
                    .setScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setAdjustViewBounds(true)
                    .setSelectionIcons(true, "selected", "unselected", -1, -1, 0, 11)
                    .setLoadingImage("load_image", 50, 50)
                    .setErrorImage("img_error");


            // Camera Placeholder
            Bitmap bitmap = BitmapFactory.decodeResource(contextRef.get().getResources(), DrawableRes.cameraIcon);

            ItemStyle.Builder cameraImageStyle = ItemStyle.builder(contextRef.get())
                    .setRounded(true)
                    .setCornerRadius(5)
                    .setViewType(1)
                    .setScaleType(ImageView.ScaleType.CENTER_CROP)
                    .setAdjustViewBounds(true)
                    .setOverlayBitmap(18, 18, 2, bitmap, 11, -1)
                    .setLoadingImage("load_image", 50, 50)
                    .setErrorImage("img_error")
                    .setGravity(Gravity.CENTER);

            // Checkbox Style
            ItemStyle.Builder checkBoxStyle = ItemStyle.builder(contextRef.get())
                    .setBackgroundColors(headerCheckColor, headerCheckColor)
                    .setTextColors(headerDoneIconColor, headerDoneIconColor)
                    .setTextSize(15)
                    .setBorderColors(headerDoneIconColor, headerDoneIconColor, headerDoneIconColor)
                    .setSelectionIcons(true, "check", "uncheck", 20, 20, 5, 15)
                    .setFontName("Roboto-Regular_0.ttf")
                    .setGravity(Gravity.CENTER_VERTICAL);

            // Image Preview Style
            ItemStyle.Builder imagePreviewStyle = ItemStyle.builder(contextRef.get())
                    .setCornerRadius(0)
                    .setScaleType(ImageView.ScaleType.FIT_XY)
                    .setAdjustViewBounds(true)
                    .setErrorImage("img_error");

            // Passes this controller as the listener, so picks, errors and loading arrive in the
            // callbacks below. The grid gives 3 square image cells and 2 square album cells per
            // row, and the camera tile is turned off.
            imagePicker = MediaPickerConfig.create(contextRef.get(), this)
                    .setMediaType(MediaPickerConfig.MediaType.IMAGE)
                    .setHeaderColor(headerCheckColor)
                    .setHeaderTextColor(headerMessageColor)
                    .setHeaderIcons("ic_back", "done", 25, 25, 5)
                    .setHeaderFont("Roboto-Regular_0.ttf")
                    .setHeaderTextSize(20)
                    .setSelectionColor(selectionBoxColor)
                    .setPanelType(0)
                    .setPanelColor(panelColor)
                    .setPanelBackground("done_panel")
                    .setSelectionColor(selectionBoxColor)
                    .setCounterStyle(MediaPickerConfig.CounterStyle.SELECTED_NUMBER_OUT_OF_MAX_ALLOWED)
                    .setCardBackground("card_bg")
                    .setPanelEnabled(true)
                    .setFileExtensions(formats)
                    .setAlbumGrid(2, new AspectRatio(1f, 1f))
                    .setImageGrid(3, new AspectRatio(1f, 1f))
                    .setGridSpacing(6)
                    .setPanelPressedColor(panelPressedColor)
                    .setPlaceholderStyle(placeHolderImageStyle)
                    .setSelectedStyle(selectedImageStyle)
                    .setCameraStyle(cameraImageStyle)
                    .setCheckBoxStyle(checkBoxStyle)
                    .setPreviewStyle(imagePreviewStyle)
                    .setCameraEnabled(false)
                    .setSelectionMode(PickerConfig.SelectionMode.MULTIPLE, true)
                    .setCustomFont(true, "Roboto-Regular_0.ttf")
                    .build();

            // The picker is initialized before its view is fetched, and the host gets that view
            // during construction, before any show call.
            imagePicker.initialize();
            View view = imagePicker.getView();
            if (pickerViewRef.get() != null)
                pickerViewRef.get().setDisplayMediaPickerView(view);
        }
    }

    /**
     * Reloads whether or not the permission was granted; the result map is not read, so the
     * picker's reload decides what appears.
     */
    private void onPermissionsResult(Map<String, Boolean> result) {

        if (imagePicker != null) {
            imagePicker.reload();
        }

    }

    /**
     * Accepts a null context; the check is deferred to the constructor, which throws on build().
     */
    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @Override
    public void showPicker() {
        // If the host is gone or no dialog was dismissed, the call falls through to show the
        // picker. A call from onResume while a dialog is open therefore only closes it.
        if (pickerViewRef.get() != null && contextRef.get() != null) {
            // A dismissed dialog consumes this call
            if (pickerViewRef.get().dismissDialog())
                return;
        }
        if (imagePicker != null)
            imagePicker.show();
    }

    @Override
    public void reloadImages() {
        if (imagePicker != null)
            imagePicker.reload();
    }

    @Override
    public void hideMediaPicker() {
        // Only dismisses the host's dialog; the picker itself is not told to hide.
        if (pickerViewRef.get() != null && contextRef.get() != null) {
            pickerViewRef.get().dismissDialog();
        }
    }

    @Override
    public void requestMediaPermission() {
        // The outcome arrives asynchronously through the launcher callback registered in the
        // constructor, and from there reaches onPermissionsResult.
        PermissionHelper.requestPermissions(permissionLauncher, PermissionHelper.PermissionType.IMAGE);
    }

    @Override
    public void onPreviewImage(Uri uri, boolean isCameraImage) {

    }

    @Override
    public void openAppSettings() {
        if (pickerViewRef.get() != null && contextRef.get() != null) {
            pickerViewRef.get().dismissDialog();
        }
        // Uri.fromParts builds a package-scheme URI with this app's package name, which the
        // details settings screen uses to open this app's page.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", contextRef.get().getPackageName(), null));
        // NEW_TASK lets the settings screen open in its own task, apart from the picker's.
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contextRef.get().startActivity(myAppSettings);
    }

    @Override
    public void onImagesPicked(ArrayList<Uri> arrayListUri) {
        // An empty selection, such as confirming with nothing chosen, shows a short toast and
        // leaves the host open.
        if (arrayListUri.size() > 0) {
            if (contextRef.get() != null && activityRef.get() != null) {
                Intent intent = new Intent(contextRef.get(), PhotoResizerActivity.class);
                intent.putExtra("way", "main");
                // Uri is Parcelable, so the whole list can go into the intent as one extra.
                intent.putParcelableArrayListExtra("arrayListUri", arrayListUri);
                contextRef.get().startActivity(intent);
                // The host is finished right after starting the next screen, so back does not
                // return to the picker. The enter animation overrides the default, and 0 means no
                // exit animation.
                activityRef.get().finish();
                activityRef.get().overridePendingTransition(AnimRes.enterAnimation, 0);
            }
        } else {
            if (contextRef.get() != null)
                Toast.makeText(contextRef.get(), contextRef.get().getResources().getString(StringRes.noImageSelected), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPickerShown() {
        // Set even when the host is already gone, because onResume reads it to decide whether to
        // open the guide again.
        pickerShown = true;
        if (pickerViewRef.get() != null && contextRef.get() != null) {
            pickerViewRef.get().onMediaPickerShown();
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onLoading() {
        if (pickerViewRef.get() != null)
            pickerViewRef.get().onMediaLoading();
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onError(int errorCode) {
        // The error code is not read; the application's shouldShowDialog alone picks between the
        // titled dialog and the inline error view.
        if (pickerViewRef.get() != null && contextRef.get() != null) {
            Reference<PhotoResizerApplication> app = appRef;
            if (app != null && app.get() != null && appRef.get().shouldShowDialog())
                pickerViewRef.get().showMessageDialog(contextRef.get().getResources().getString(StringRes.dialogTitle), contextRef.get().getResources().getString(StringRes.dialogMessage));
            else
                pickerViewRef.get().showErrorView();
        }
    }

    @Override
    public void onUpgradeClicked() {
        if (pickerViewRef.get() != null)
            pickerViewRef.get().openPremiumScreen();
    }

    @Override
    public void onBackTextClicked() {
        if (pickerViewRef.get() != null)
            pickerViewRef.get().defaultBackPressed();
    }

    /**
     * The permission overlay's action: asks for the image permission, or opens the app settings
     * when it was asked for before and the system no longer shows the request.
     */
    @Override
    public void onActionLayoutClicked() {
        if (activityRef.get() == null)
            return;
        // shouldShowRationale is also false before the first request, so the flag is needed to
        // tell that case apart. First click: the flag is false, so it is set and the permission is
        // requested. After a permanent denial the rationale is false, so the next click opens the
        // settings. After a plain denial the rationale is true, so the permission is requested
        // again.
        if (permissionRequested && !PermissionHelper.shouldShowRationale(activityRef.get(), PermissionHelper.PermissionType.IMAGE)) {
            openAppSettings();
        } else {
            // The flag is set before the request, so it holds even if the system prompt is
            // dismissed without an answer.
            permissionRequested = true;
            requestMediaPermission();
        }
    }

    /**
     * The close button closes the gallery guide.
     */
    @Override
    public void onCloseClicked() {
        // The boolean result of hideGalleryLayout is ignored here, while onBackPressed uses it to
        // decide whether to leave the screen.
        if (pickerViewRef.get() != null)
            pickerViewRef.get().hideGalleryLayout();
    }

    /**
     * Back closes the gallery guide first and leaves the screen only when it is not showing.
     */
    @Override
    public void onBackPressed() {
        if (pickerViewRef.get() != null && !pickerViewRef.get().hideGalleryLayout())
            pickerViewRef.get().defaultBackPressed();
    }

    /**
     * With the image permission (also when granted in the settings meanwhile) the picker is shown,
     * the first time together with the gallery guide.
     */
    @Override
    public void onResume() {
        // Without the image permission, neither the guide nor the picker is shown here; the user
        // then has to go through onActionLayoutClicked.
        if (contextRef.get() != null && PermissionHelper.hasPermission(contextRef.get(), PermissionHelper.PermissionType.IMAGE)) {
            // pickerShown is set only by the onPickerShown callback, so every resume before that
            // callback arrives shows the guide again.
            if (!pickerShown && pickerViewRef.get() != null)
                pickerViewRef.get().showGalleryLayout();
            showPicker();
        }
    }

    /**
     * Drops the host references so the activity can be collected. Each reference is only cleared
     * while its referent is still alive; it stays, so later callbacks find it empty.
     */
    @Override
    public void onDestroy() {
        if (activityRef.get() != null) {
            activityRef.clear();
        }
        if (pickerViewRef.get() != null) {
            pickerViewRef.clear();
        }

    }

    /**
     * Carries only the context; build() does no checks of its own, and all validation happens in
     * the constructor.
     */
    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public ImagePickerController build() {
            return new ImagePickerController(this);
        }
    }
}
