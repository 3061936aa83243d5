/*
 * Shows a premium purchase screen built with PremiumViewBuilder when the application object is a
 * PhotoResizerApplication, and an error dialog otherwise. onCreate styles the system bars, locks
 * portrait on older Android and builds the banner around the app's billing manager. The close
 * callback, the back button and the dialog's OK button all end in finishWithResult, which closes
 * the banner and returns RESULT_OK. The dialog's contact button opens a mail app for result, and
 * its return finishes the activity. The font scale is fixed at 1.0 before any resources load.
 */
package com.dalsarix.photoresizer.activity;

import premium.PremiumView;
import premium.PremiumViewBuilder;

import utils.DimensionUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;
import res.StyleRes;

public class PremiumActivity extends AppCompatActivity implements PremiumView.Callback {
    /**
     * Request code for the mail app started from the error dialog; onActivityResult matches it to
     * close this screen.
     */
    private final int resultRequestCode = 4444;
    private PhotoResizerApplication photoApp;
    private PremiumView banner;

    /**
     * Applies the system-bar insets as padding only when both the top and the bottom inset are
     * positive; otherwise the 24dp/16dp padding set in onCreate stays. The insets are returned
     * unchanged.
     */
    private static WindowInsetsCompat applySystemBarPadding(View view, WindowInsetsCompat windowInsets) {
        final Insets sysBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        final int topInset = sysBars.top;
        final int navigationBarHeight = sysBars.bottom;
        if (topInset > 0 && navigationBarHeight > 0) {
            view.setPadding(sysBars.left, topInset, sysBars.right, navigationBarHeight);
        }
        return windowInsets;
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Copies the incoming configuration with fontScale fixed at 1.0, so text here ignores the
        // system font-size setting. applyOverrideConfiguration must run before the activity's
        // resources are first requested, which is why it is done here and not in onCreate.
        final Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        super.attachBaseContext(newBase);
        applyOverrideConfiguration(config);
    }

    @Override
    public void onClose() {
        // The premium view's close callback takes the same path as the back button.
        onBackPressed();
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the mail app from the error dialog uses this code. When it returns, whatever its
        // result, the activity finishes without calling setResult, so the caller gets the default
        // RESULT_CANCELED.
        if (requestCode == this.resultRequestCode) {
            finish();
        }
    }
    
    @Override
    public void onBackPressed() {
        // photoApp is null when the application object is not a PhotoResizerApplication; otherwise
        // the current premium state is saved to settings before leaving.
        if (photoApp != null) {
            photoApp.settings.setPremium(photoApp.isPremium());
        }
        // super.onBackPressed is not called; finishWithResult does the closing and sets RESULT_OK.
        finishWithResult();
    }

    /**
     * Clean up banner, return RESULT_OK to the caller, then close.
     */
    private void finishWithResult() {
        // banner stays null on the error-dialog path, when photoApp was null.
        if (banner != null) {
            banner.close();
        }
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Set navigation bar color
        window.setNavigationBarColor(ContextCompat.getColor(this, ColorRes.systemBarColor));
        // VANILLA_ICE_CREAM is API 35. From there on the window is drawn edge to edge with colored
        // bars and dark bar icons; older versions hide the title and go fullscreen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(ContextCompat.getColor(this, ColorRes.systemBarColor));
            WindowInsetsControllerCompat windowInsetsController =
                    new WindowInsetsControllerCompat(window, window.getDecorView());
            windowInsetsController.setAppearanceLightStatusBars(true);
            windowInsetsController.setAppearanceLightNavigationBars(true);
        } else {
            // requestWindowFeature has to come before setContentView below, or the framework
            // throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        this.setContentView(LayoutRes.activityPremium);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            final View layout = findViewById(IdRes.rootLayout);
            // The starting padding of 24dp top and 16dp bottom holds until insets arrive; the
            // listener replaces it with the real bar sizes when both are nonzero.
            layout.setPadding(0, DimensionUtils.dpToPx(this, 24), 0, DimensionUtils.dpToPx(this, 16));
            ViewCompat.setOnApplyWindowInsetsListener(layout, (view, windowInsets) -> applySystemBarPadding(layout, windowInsets));
            // Requests an insets pass so the listener is called with the current insets.
            ViewCompat.requestApplyInsets(layout);
        }

        // Portrait is forced only below Android O (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (getApplication() instanceof PhotoResizerApplication) {
            photoApp = (PhotoResizerApplication) getApplication();
        }

        // A single test-device id is read from resources and handed to the banner after it is
        // built.
        final List<String> testDevices = new ArrayList<>();
        final Resources resources = getResources();
        testDevices.add(getResources().getString(StringRes.testDeviceId));

        if (photoApp != null) {
            // Built only when photoApp is set, using its billingManager. Colors come from
            // resources, while fonts, icons and backgrounds are passed by name as strings.
            banner = PremiumViewBuilder.create(this, this, photoApp.billingManager)
                    .setTitle(resources.getString(StringRes.premiumTitle))
                    .setSupportEmail(resources.getString(StringRes.supportEmail))
                    .setEmailTextColor(resources.getColor(ColorRes.primaryColor))
                    .setTextFont("segoeui.ttf")

                    .setTitleFont("BebasNeue.otf")
                    .setBackgroundColor(resources.getColor(ColorRes.backgroundColor))
                    .setBackgroundImage(DrawableRes.premiumBackground)
                    .setBackgroundScaleType(ImageView.ScaleType.CENTER_CROP)

                    .setCloseButtonColor(resources.getColor(ColorRes.textColor))
                    .setCloseButtonBackgroundColor(resources.getColor(ColorRes.accentColor))
                    .setTitleTextSize(18)
                    .setCloseIcon("ic_close")
                    .setCloseIconSize(30, 30)
                    .setCloseIconMargins(10, 0, 0, 0)

                    .setOverlayVisibility(View.VISIBLE)

                    .setTitleColor(resources.getColor(ColorRes.textColor))

                    .setSubtitle(resources.getString(StringRes.premiumSubtitle))
                    .setSubtitleColor(resources.getColor(ColorRes.textColor))
                    .setSubtitleTextSize(18)

                    .setBulletIcon("dot")
                    .setBulletColor(resources.getColor(ColorRes.textColor))
                    .setBulletSize(16)
                    .setBulletMarginLeft(3)
                    .setBulletMarginTop(0)
                    .setBulletMarginRight(2)
                    .setBulletMarginBottom(0)
                    .setBulletOffset(0)

                    .setOfferBackgroundColor(resources.getColor(ColorRes.accentColor))
                    .setOfferBanner("offer_banner")
                    .setOfferBorderColor(resources.getColor(ColorRes.accentColor))
                    .setOfferTitleColor(resources.getColor(ColorRes.textColor))
                    .setOfferPriceColor(resources.getColor(ColorRes.textColor))
                    .setOfferTextColor(resources.getColor(ColorRes.textColor))

                    .setOfferVisible(true)
                    .setPaidButtonColor(resources.getColor(ColorRes.accentColor))
                    .setPaidButtonTextColor(resources.getColor(ColorRes.textColor))
                    .setPaidButtonDisabledColor(Color.GRAY)

                    .setTrialButtonColor(resources.getColor(ColorRes.accentColor))
                    .setTrialButtonText(null)
                    .setTrialButtonTextColor(resources.getColor(ColorRes.textColor))
                    .setTrialButtonBackground("round_solid_bg_yellow_border")
                    .setTrialButtonCornerRadius(35)
                    .setTrialButtonPadding(5, 5, 5, 5)
                    .setPurchaseButtonColor(resources.getColor(ColorRes.accentColor))
                    .setPurchaseButtonTextSize(18)
                    .setPurchaseButtonBackground("round_solid_bg_yellow_border")
                    .setPurchaseButtonTextColor(resources.getColor(ColorRes.primaryColor))
                    .setPurchaseButtonCornerRadius(20)
                    .setFooterColor(resources.getColor(ColorRes.accentColor))
                    .setFooterTextSize(15)
                    .build();

            banner.setTestDevices(testDevices);
            // Attach to the UI
            final RelativeLayout adViewContainer = findViewById(IdRes.premiumContainer);
            // The built view goes into premiumContainer; banner itself still receives close() and
            // onDestroy().
            adViewContainer.addView(banner.getView());
        } else {
            // Without the application object there is no billing manager, so an error dialog
            // replaces the banner.
            showErrorDialog(getResources().getString(StringRes.errorTitle),
                    getResources().getString(StringRes.errorMessage),
                    "ERROR CODE:4444");
        }
    }
    
    /**
     * Show error dialog with email support option and clean shutdown on dismiss.
     */
    private void showErrorDialog(String title, String message, String errorCode) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back or a tap outside cannot dismiss it; the user has to pick OK or
        // contact.
        dialog.setCancelable(false);
        dialog.setContentView(LayoutRes.dialogMessage);
        
        final TextView titleView = dialog.findViewById(IdRes.titleText);
        final TextView messageText = dialog.findViewById(IdRes.messageText);
        
        titleView.setText(title);
        messageText.setText(message);
        
        final Button positiveButton = dialog.findViewById(IdRes.positiveButton);
        positiveButton.setText(getResources().getString(StringRes.okButtonText));
        positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // OK leaves through the same cleanup as back and returns RESULT_OK.
                finishWithResult();
            }
        });
        
        final Button negativeButton = dialog.findViewById(IdRes.negativeButton);
        negativeButton.setText(getResources().getString(StringRes.contactButtonText));
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // ACTION_SENDTO with a bare mailto: URI limits handlers to mail apps. The
                // recipient, subject and body come from extras, and the body holds the error
                // message, the error code and the device info.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                String[] emailTo = {getResources().getString(StringRes.supportEmail)};
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(StringRes.appName) + " V2.5 17");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(StringRes.errorMessage) + "\n\n" + errorCode + "\n\n" + getResources().getString(StringRes.deviceInfoLabel) + "\n" + DimensionUtils.getDeviceInfo(PremiumActivity.this));
                try {
                    // Started for result with resultRequestCode, so onActivityResult finishes this
                    // activity once the mail app returns.
                    startActivityForResult(emailIntent, resultRequestCode);
                } catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    new FirebaseReporter().report(ex,"Exception");
                }
            }
        });
        
        // getWindow() can return null, so the window is styled only when present. The transparent
        // background lets the layout's own shape show, and the style sets the enter and exit
        // animation.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = StyleRes.dialogAnimation;
        }
        dialog.show();
    }
    
    @Override
    protected void onDestroy() {
        // banner is null on the error-dialog path; its onDestroy runs before the activity's own
        // teardown.
        if (banner != null) {
            banner.onDestroy();
        }
        super.onDestroy();
    }
}
