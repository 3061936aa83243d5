/*
 * Hosts an image picker screen driven by an ImagePickerPresenter. onCreate sets up the window and
 * views, builds the presenter and then shows a banner ad, and the presenter calls back through the
 * ImagePickerView methods to show or hide the gallery, the progress dialog, messages and errors.
 * User clicks and back presses are forwarded to the presenter, which is null until onCreate builds
 * it, so every forward checks for null. A three-step guide driven by prev and next buttons changes
 * the icons and text. On each resume the permission layout follows the current image permission,
 * and the banner is removed once the user is premium.
 */
package com.dalsarix.photoresizer.imageitempicker;

import ads.AdBanner;

import utils.DimensionUtils;
import utils.PermissionHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.activity.PhotoResizerApplication;
import com.dalsarix.photoresizer.activity.PremiumActivity;

import picker.ImagePickerPresenter;
import picker.ImagePickerView;

import adconfig.AdPlacement;

import utils.DialogLayoutUtils;

public class SelectImageActivity extends AppCompatActivity implements ImagePickerView {
    /**
     * Built near the end of onCreate, after the views exist; it is null before that, which is why
     * each handler checks it.
     */
    private ImagePickerPresenter presenter;
    private View placeholderView;
    private ImageView mainIcon, leftIcon, middleIcon, rightIcon;
    private LinearLayout galleryLayout, actionLayout;
    private RelativeLayout permissionLayout;
    private TextView titleText, upgradeText, backText;
    private ImageButton prevButton, nextButton, closeButton;

    /**
     * Set only when the Application is a PhotoResizerApplication; otherwise the ad and premium
     * steps are skipped.
     */
    private PhotoResizerApplication app = null;
    /**
     * Null when no banner was shown or after it was removed for a premium user.
     */
    private AdBanner bannerAd = null;
    /**
     * Guide step index, kept between 0 and 2 by the prev and next handlers; it survives repeated
     * showGalleryLayout calls, so the guide reopens at the step it was left on.
     */
    private int step = 0;
    /**
     * Null whenever no progress dialog exists; the dismiss listener resets it, so the next
     * showProgressDialog builds a fresh dialog.
     */
    private Dialog progressDialog = null;
    private int maxCount = 1;

    /**
     * Insets listener for the picker dialog on SDK 35 and up. Padding is replaced by the system
     * bar sizes only when both the top and bottom insets are nonzero: top 63 px and bottom 48 px
     * give padding (left, 63, right, 48), while a zero bottom inset leaves the 24 dp top and 16 dp
     * bottom padding set in onCreate. The insets are returned as received, so child views still
     * get them.
     */
    private static WindowInsetsCompat applyInsets(View v, WindowInsetsCompat insets) {
        Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        int statusBarsHeight = systemBarsInsets.top;
        int navBarHeight = systemBarsInsets.bottom;
        if (statusBarsHeight > 0 && navBarHeight > 0) {
            v.setPadding(systemBarsInsets.left, statusBarsHeight, systemBarsInsets.right, navBarHeight);
        }
        return insets;
    }

    /**
     * Draws one guide step. The main icon and title match the step, only that step's dot gets the
     * checked icon, prev is hidden on step 0 and next is hidden on step 2; values outside 0 to 2
     * change nothing.
     */
    private void updateStep(int step) {
        switch (step) {
            case 0:
                mainIcon.setImageResource(R.drawable.multi_select_1_icon);
                leftIcon.setImageResource(R.drawable.multi_select_checked_icon);
                middleIcon.setImageResource(R.drawable.multi_select_unchecked_icon);
                rightIcon.setImageResource(R.drawable.multi_select_unchecked_icon);
                titleText.setText(R.string.select_media_step_1_msg);
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                mainIcon.setImageResource(R.drawable.multi_select_2_icon);
                leftIcon.setImageResource(R.drawable.multi_select_unchecked_icon);
                middleIcon.setImageResource(R.drawable.multi_select_checked_icon);
                rightIcon.setImageResource(R.drawable.multi_select_unchecked_icon);
                titleText.setText(R.string.select_media_step_2_msg);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                mainIcon.setImageResource(R.drawable.multi_select_3_icon);
                leftIcon.setImageResource(R.drawable.multi_select_unchecked_icon);
                middleIcon.setImageResource(R.drawable.multi_select_unchecked_icon);
                rightIcon.setImageResource(R.drawable.multi_select_checked_icon);
                titleText.setText(R.string.select_media_step_3_msg);
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Lets the presenter run the normal back behaviour, because onBackPressed below only forwards
     * the press to the presenter.
     */
    @Override
    public void defaultBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true only if the gallery was visible and has now been swapped for the placeholder,
     * so a caller can tell whether anything was closed.
     */
    @Override
    public boolean hideGalleryLayout() {
        if (galleryLayout.getVisibility() == View.VISIBLE) {
            galleryLayout.setVisibility(View.GONE);
            placeholderView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Builds and shows the dialog only when none exists; if one is already open, the new header
     * and message are not applied. Because it is not cancelable, back and outside taps do nothing,
     * and it closes only through the hide button or dismissDialog.
     */
    @Override
    public void showProgressDialog(String headerText, String messageText) {
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.PhotoEditorDialog);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCancelable(false);
            progressDialog.setContentView(R.layout.progress_dialog);

            progressDialog.getWindow().setLayout(DialogLayoutUtils.getDialogWidth(this),
                    DialogLayoutUtils.getDialogHeight(this));

            ((TextView) progressDialog.findViewById(R.id.progress_dialog_title)).setText(headerText);
            ((TextView) progressDialog.findViewById(R.id.txt_progress_message)).setText(messageText);

            progressDialog.findViewById(R.id.btn_hide).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    progressDialog.dismiss();
                }
            });

            progressDialog.getWindow().setLayout(DialogLayoutUtils.getDialogWidth(this),
                    DialogLayoutUtils.getDialogHeight(this));
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new
                        ColorDrawable(android.graphics.Color.TRANSPARENT));
                progressDialog.getWindow().getAttributes().windowAnimations = R.style.ProgressDialogTheme;
            }

            progressDialog.show();

        }
        // Set on every call, including when the dialog already exists; clearing the field on
        // dismiss is what lets a later call create a new dialog.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog = null;
            }
        });
    }

    /**
     * Swaps the placeholder for the gallery and redraws the saved step. The click listeners are
     * set again on each call and replace the earlier ones rather than adding to them.
     */
    @Override
    public void showGalleryLayout() {
        galleryLayout.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);

        updateStep(step);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step > 0) {
                    step--;
                    updateStep(step);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper bound keeps step at 2 at most, matching the last case in updateStep,
                // just as the prev handler keeps it at 0 or above.
                if (step < 2) {
                    step++;
                    updateStep(step);
                }
            }
        });


        actionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each call adds another child to the photo_editor_view frame, and any views added earlier
     * stay in place.
     */
    @Override
    public void setDisplayMediaPickerView(View imageChooserView) {
        FrameLayout previewDisplayView = findViewById(R.id.photo_editor_view);
        previewDisplayView.addView(imageChooserView);
    }

    /**
     * Returns true only when a dialog that was showing got closed; its dismiss listener then
     * clears progressDialog.
     */
    @Override
    public boolean dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * The picker has loaded: the loading dialog ends.
     */
    @Override
    public void onMediaPickerShown() {
        dismissDialog();
    }

    @Override
    public void onMediaLoading() {
        showProgressDialog(getString(R.string.in_progres), getString(R.string.please_wait));
    }

    /**
     * Closes any progress dialog first so the alert does not sit under it; the OK button only
     * closes the alert.
     */
    @Override
    public void showMessageDialog(String title, String message) {
        dismissDialog();
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Ends the loading state and reports the failure with a short toast instead of a dialog.
     */
    @Override
    public void showErrorView() {
        dismissDialog();
        Toast.makeText(this, R.string.image_choose_failed, Toast.LENGTH_SHORT).show();
    }

    public void hidePermissionLayout() {
        permissionLayout.setVisibility(View.GONE);
    }

    public void showPermissionLayout() {
        permissionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the layout, looks up every view and wires the permission and action clicks to the
     * presenter. It must run before any other view method, since the view fields stay null until
     * then.
     */
    public void setUpViews() {
        // From SDK 35 onCreate chose edge-to-edge, which fullscreen would undo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_image);

        placeholderView = findViewById(R.id.placeHolderView);
        galleryLayout = findViewById(R.id.galleryLayout);
        mainIcon = findViewById(R.id.mainIcon);
        prevButton = findViewById(R.id.prevButton);
        nextButton = findViewById(R.id.nextButton);
        leftIcon = findViewById(R.id.leftIcon);
        middleIcon = findViewById(R.id.middleIcon);
        rightIcon = findViewById(R.id.rightIcon);
        actionLayout = findViewById(R.id.actionLayout);
        titleText = findViewById(R.id.selectTitle);

        permissionLayout = findViewById(R.id.permissionLayout);
        upgradeText = findViewById(R.id.upgradeText);
        backText = findViewById(R.id.backText);
        closeButton = findViewById(R.id.closeButton);

        upgradeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null) {
                    presenter.onUpgradeClicked();
                }

            }
        });

        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null) {
                    presenter.onBackTextClicked();
                }
            }
        });

        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null) {
                    presenter.onActionLayoutClicked();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null) {
                    presenter.onCloseClicked();
                }
            }
        });
    }

    /**
     * Opens the premium screen with request code 1017, which onActivityResult matches when that
     * screen returns.
     */
    @Override
    public void openPremiumScreen() {
        Intent intent = new Intent(this, PremiumActivity.class);
        startActivityForResult(intent, 1017);
    }

    /**
     * After the premium screen returns, an app that is now premium passes that state to the ad
     * manager and drops the banner. Only the app's premium state is checked, not the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1017) {
            if(app != null && app.isPremium()) {
                app.adManager.setPremium(app.isPremium());
                if(bannerAd != null) {
                    bannerAd.remove();
                    bannerAd = null;
                }
            }
        }
    }

    /**
     * Back is routed entirely to the presenter, which can call defaultBackPressed; with no
     * presenter the press does nothing.
     */
    @Override
    public void onBackPressed() {
        if (presenter != null) {
            presenter.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.dialogBackgroundColor));
        // On SDK 35 and up the window draws behind the system bars with dark bar icons for light
        // backgrounds. Below that it goes fullscreen with no title bar, which must be requested
        // before setUpViews calls setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.dialogBackgroundColor));
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            controller.setAppearanceLightStatusBars(true);
            controller.setAppearanceLightNavigationBars(true);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setUpViews();

        // In edge-to-edge mode the dialog first gets fixed dp padding, then the insets listener
        // may replace it with the real bar sizes; requestApplyInsets makes that listener run now
        // instead of waiting for the next insets dispatch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View pickPhotoDialog = findViewById(R.id.pick_photo_dialog);
            int topPaddingPx = DimensionUtils.dpToPx(this, 24.0f);
            int bottomPaddingPx = DimensionUtils.dpToPx(this, 16.0f);
            pickPhotoDialog.setPadding(0, topPaddingPx, 0, bottomPaddingPx);
            ViewCompat.setOnApplyWindowInsetsListener(pickPhotoDialog, SelectImageActivity::applyInsets);
            ViewCompat.requestApplyInsets(pickPhotoDialog);
        }

        // Read from the launching intent's "max" extra; Bundle.getInt gives 0 when the key is
        // missing.
        maxCount = getIntent().getExtras().getInt("max");
        if (getApplication() instanceof PhotoResizerApplication) {
            app = (PhotoResizerApplication) getApplication();
        }
        // Built after setUpViews, so the view fields are already set whenever the presenter calls
        // back into this activity.
        presenter = ImagePickerController.builder(this).build();
        if (app != null) {
            // Banner placement id comes from ad settings, with 0 as the default.
            int placementId = app.adConfig.getInt(AdPlacement.IMAGE_PICKER_ACTIVITY_TOP_BANNER, 0);
            bannerAd = app.adManager.showBanner(findViewById(R.id.bottom_banner_ad_layout), placementId, true);
        }

    }

    /**
     * Tears down the presenter, then the banner if one is still held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
        }
        if(bannerAd != null) {
            bannerAd.destroy();
        }
    }

    /**
     * Pauses the banner along with the activity; onResume later either resumes it or removes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(bannerAd != null) {
            bannerAd.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a permission granted while the activity was in the
        // background hides the permission layout as soon as it returns.
        if(PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.IMAGE)) {
            Log.i("Sam_Carter", "Got Full Image Permission: " );
            hidePermissionLayout();
        } else {
            showPermissionLayout();
        }

        // Premium status is checked here as well, so a banner shown before an upgrade is removed
        // on the next resume; otherwise a held banner is resumed.
        if(app != null && app.isPremium()) {
            if(bannerAd != null ) {
                bannerAd.remove();
                bannerAd = null;
            }
        } else {
            if(bannerAd != null) {
                bannerAd.resume();
            }
        }
        // The presenter resumes last, after the permission layout and the banner have been
        // updated.
        if (presenter != null) {
            presenter.onResume();
        }
    }

}
