/*
 * Shows one image, received as the intent's data URI, in a zoomable view turned to match its EXIF
 * orientation, and offers sharing, feedback, rating and navigation actions. Every click goes
 * through onClick, which first applies a 1.5-second debounce. Sharing always ends in
 * onAdDismissed. It is called directly when there is no PhotoResizerApplication, by the ad manager
 * as the AdCallback passed to showInterstitial, or after the premium screen returns RESULT_OK. The
 * "feedBack" preference, set by any of the three feedback actions, decides at creation whether the
 * feedback panel or the IdRes.x0 view and the bottom banner are shown. Coming back from the e-mail
 * or rating screen (request 2299) switches to the IdRes.x0 view straight away.
 */
package com.dalsarix.photoresizer.activity;

import ads.AdCallback;

import ads.AdBanner;
import ads.BannerStyle;

import utils.AdsHelper;
import utils.DimensionUtils;
import utils.ExifHelper;
import utils.MediaStoreSaver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import adconfig.AdPlacement;

public class ShareImageActivity extends AppCompatActivity implements View.OnClickListener, AdCallback {
    /**
     * The three arrays are filled in onCreate in different id orders (labels l1, r1, o1; panels X,
     * Z, Y). highlightTab and showTabPanel match by view id, so index order only matters for the
     * indicator backgrounds set in onClick.
     */
    View[] tabIndicators = new View[3];
    RelativeLayout[] tabPanels = new RelativeLayout[3];
    TextView[] tabLabels = new TextView[3];
    LinearLayout optionsLayout;
    LinearLayout feedbackLayout;
    SharedPreferences prefs;
    /**
     * Created once in onCreate and reused; commit() writes synchronously before the following
     * action starts.
     */
    SharedPreferences.Editor prefsEditor;
    private PhotoResizerApplication app;
    private AdBanner bannerAd = null;
    private Uri imageUri = null;
    private SubsamplingScaleImageView imageView;
    private long lastClickTime;
    private ActivityResultLauncher premiumLauncher;

    // Ignores clicks that come within 1.5 seconds of the last accepted one
    private boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1500L) {
            return false;
        }
        // Only accepted clicks move the window. With clicks at 10000, 11200 and 11600 ms, the
        // second is dropped (1200 < 1500) and the third accepted (1600 measured from 10000).
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Same rule as elsewhere: bar insets replace the padding only when both the top and bottom
     * insets are positive, and the insets pass on to children unconsumed.
     */
    private static WindowInsetsCompat applySystemInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        if (bars.top > 0 && bars.bottom > 0) {
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        }
        return insets;
    }

    /**
     * A purchase confirmed with RESULT_OK goes straight to sharing, with no interstitial.
     */
    private void onPremiumResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            onAdDismissed();
        }
    }

    /**
     * Without the application object no ad can be shown, so sharing starts at once through
     * onAdDismissed.
     */
    private void showInterstitial() {
        if (app != null) {
            int placementId = app.adConfig.getInt(AdPlacement.SHARE_IMAGE_ACTIVITY_INTERSTITIAL, 0);
            app.adManager.showInterstitial(this, placementId, this);
        } else {
            onAdDismissed();
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to e-mail apps. The subject and body are
     * URI-encoded so spaces and symbols survive. Request code 2299 lets onActivityResult switch
     * panels on return. When no app can handle it, a toast appears and the error is reported.
     */
    private void sendFeedbackEmail() {
        String subject = getResources().getString(StringRes.c) + " V2.5 17";
        final String mailtoUri = "mailto:" + getResources().getString(StringRes.t) +
                "?cc=&subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(getResources().getString(StringRes.w));
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(mailtoUri));
        try {
            startActivityForResult(emailIntent, 2299);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(ShareImageActivity.this, getResources().getString(StringRes.v), Toast.LENGTH_SHORT).show();
            new FirebaseReporter().report(ex, "Exception");
        }
    }

    /**
     * The label whose id matches gets ColorRes.l and the others ColorRes.d; an id matching none
     * leaves all three in ColorRes.d.
     */
    public void highlightTab(int id) {
        for (int i = 0; i < tabLabels.length; i++) {
            if (tabLabels[i].getId() == id)
                tabLabels[i].setTextColor(ContextCompat.getColor(this, ColorRes.l));
            else
                tabLabels[i].setTextColor(ContextCompat.getColor(this, ColorRes.d));
        }
    }

    @Override
    public void openPremium() {
        Intent intent = new Intent(this, PremiumActivity.class);
        // Its result comes back through onPremiumResult.
        premiumLauncher.launch(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.content.res.Configuration config = new android.content.res.Configuration(base.getResources().getConfiguration());
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);
    }

    @Override
    public void onAdDismissed() {
        // The share text joins three strings and ends with two newlines. The premium flag is false
        // whenever the application object is missing.
        String shareMsg = getResources().getString(StringRes.m0) + " " + getResources().getString(StringRes.c) + ". " + getResources().getString(StringRes.n0) + "\n\n";
        String title = getResources().getString(StringRes.c);
        boolean premium = app != null && app.isPremium();
        AdsHelper.shareImage(this, imageUri, title, shareMsg, premium, MediaStoreSaver.MediaType.IMAGE, new FirebaseReporter());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2299 is used both by the feedback e-mail and by the rating page, so returning
        // from either hides the feedback panel, whatever the result code.
        if (requestCode == 2299) {
            feedbackLayout.setVisibility(View.GONE);
            findViewById(IdRes.x0).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (isClickAllowed()) {
            // IdRes.U and IdRes.W do the same thing: mark feedback as given, then open the e-mail.
            if (id == IdRes.U) {
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                sendFeedbackEmail();
            } else if (id == IdRes.W) {
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                sendFeedbackEmail();

            } else if (id == IdRes.V) {
                prefsEditor.putBoolean("feedBack", true);
                prefsEditor.commit();
                String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse(appUrl));
                startActivityForResult(rateIntent, 2299);
            } else if (id == IdRes.h0 || id == IdRes.g0) {
                optionsLayout.setVisibility(View.GONE);
                tabIndicators[0].setBackgroundResource(DrawableRes.b);
                tabIndicators[1].setBackgroundResource(DrawableRes.i);
                tabIndicators[2].setBackgroundResource(DrawableRes.f);
                highlightTab(IdRes.r1);
                showTabPanel(IdRes.Z);
            } else if (id == IdRes.c0 || id == IdRes.b0) {
                optionsLayout.setVisibility(View.GONE);
                tabIndicators[0].setBackgroundResource(DrawableRes.c);
                tabIndicators[1].setBackgroundResource(DrawableRes.h);
                tabIndicators[2].setBackgroundResource(DrawableRes.f);
                highlightTab(IdRes.l1);
                showTabPanel(IdRes.X);
            } else if (id == IdRes.f0 || id == IdRes.e0) {
                optionsLayout.setVisibility(View.GONE);
                tabIndicators[0].setBackgroundResource(DrawableRes.b);
                tabIndicators[1].setBackgroundResource(DrawableRes.h);
                tabIndicators[2].setBackgroundResource(DrawableRes.g);
                highlightTab(IdRes.o1);
                showTabPanel(IdRes.Y);
            } else if (id == IdRes.m) {
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back the MainActivity already in the task and
                // closes the activities above it, instead of stacking a new copy; finish() then
                // closes this one.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                finish();
            } else if (id == IdRes.h) {
                finish();
            } else if (id == IdRes.r) {
                // Sharing is not started here; it begins in onAdDismissed once the interstitial
                // step completes.
                showInterstitial();
            } else if (id == IdRes.n) {
                String appUrl = "https://play.google.com/store/apps/developer?id=" + getResources().getString(StringRes.s);
                Intent developerPageIntent = new Intent(Intent.ACTION_VIEW);
                developerPageIntent.setData(Uri.parse(appUrl));
                startActivity(developerPageIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.view.Window window = getWindow();
        window.setNavigationBarColor(ContextCompat.getColor(this,ColorRes.h));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(ContextCompat.getColor(this, ColorRes.h));
            WindowInsetsControllerCompat ic = new WindowInsetsControllerCompat(
                    window, window.getDecorView());
            ic.setAppearanceLightStatusBars(true);
            ic.setAppearanceLightNavigationBars(true);
        }else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(LayoutRes.f);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View content = findViewById(IdRes.u0);
            content.setPadding(0, DimensionUtils.dpToPx(this, 24.0F), 0, DimensionUtils.dpToPx(this, 16.0F));
            ViewCompat.setOnApplyWindowInsetsListener(content, ShareImageActivity::applySystemInsets);
            ViewCompat.requestApplyInsets(content);
        }
        if (getApplication() instanceof PhotoResizerApplication) {
            app = (PhotoResizerApplication) getApplication();
        }
        // If the intent has no data this calls finish(), but onCreate still runs to the end, so
        // the launcher is registered and the views are bound anyway.
        initImageView();
        premiumLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onPremiumResult);
        // Colors and font file names for the view styled by applyStyle; nothing is styled without
        // the application object.
        BannerStyle.Builder styleBuilder = new BannerStyle.Builder();
        styleBuilder.titleColor = getResources().getColor(ColorRes.i);
        styleBuilder.titleFont = "BebasNeue.otf";
        styleBuilder.subtitleColor = getResources().getColor(ColorRes.m);
        styleBuilder.subtitleFont = "segoeui.ttf";
        styleBuilder.bodyColor = getResources().getColor(ColorRes.d);
        if (app != null)
            app.adManager.applyStyle(this, findViewById(IdRes.x0), styleBuilder);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        findViewById(IdRes.g0).setOnClickListener(this);
        findViewById(IdRes.b0).setOnClickListener(this);
        findViewById(IdRes.e0).setOnClickListener(this);
        findViewById(IdRes.h0).setOnClickListener(this);
        findViewById(IdRes.c0).setOnClickListener(this);
        findViewById(IdRes.f0).setOnClickListener(this);
        findViewById(IdRes.U).setOnClickListener(this);
        findViewById(IdRes.W).setOnClickListener(this);
        findViewById(IdRes.V).setOnClickListener(this);
        tabIndicators[0] = findViewById(IdRes.O);
        tabIndicators[1] = findViewById(IdRes.Q);
        tabIndicators[2] = findViewById(IdRes.P);
        tabLabels[0] = findViewById(IdRes.l1);
        tabLabels[1] = findViewById(IdRes.r1);
        tabLabels[2] = findViewById(IdRes.o1);
        tabPanels[0] = findViewById(IdRes.X);
        tabPanels[1] = findViewById(IdRes.Z);
        tabPanels[2] = findViewById(IdRes.Y);
        feedbackLayout = findViewById(IdRes.i0);
        optionsLayout = findViewById(IdRes.j0);
        // The banner is requested only when feedback was already given at creation; if it is given
        // during this visit, no banner appears until the next launch.
        if (prefs.getBoolean("feedBack", false)) {
            feedbackLayout.setVisibility(View.GONE);
            findViewById(IdRes.x0).setVisibility(View.VISIBLE);
            if (app != null) {
                int placementId = app.adConfig.getInt(AdPlacement.SHARE_IMAGE_ACTIVITY_BOTTOM_BANNER, 0);
                bannerAd = app.adManager.showBanner(findViewById(IdRes.c), placementId, false);
            }
        } else {
            feedbackLayout.setVisibility(View.VISIBLE);
            findViewById(IdRes.x0).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAd != null)
            bannerAd.destroy();
        try {
            // Disk cache has to be cleared off the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.get(ShareImageActivity.this).clearDiskCache();
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        new FirebaseReporter().report(e, "Exception");
                    }
                }
            }).start();

            Glide.get(this).clearMemory();
            imageUri = null;
            imageView = null;
            // Both calls only ask the runtime to collect garbage after the image and URI
            // references are dropped; neither forces a collection.
            System.gc();
            Runtime.getRuntime().gc();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            new FirebaseReporter().report(err, "Exception");
        } catch (Exception e) {
            e.printStackTrace();
            new FirebaseReporter().report(e, "Exception");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAd != null)
            bannerAd.pause();
    }

    /**
     * Checked on every resume, so a purchase made on another screen removes the banner when the
     * user comes back; remove() followed by null means it is never resumed again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // --- Handle ads ---
        if (app != null && app.isPremium()) {
            // Premium user → dispose banner if exists
            if (bannerAd != null) {
                bannerAd.remove();
                bannerAd = null;
            }
        } else {
            // Free user → resume banner if available
            if (bannerAd != null) {
                bannerAd.resume();
            }
        }
    }

    /**
     * The IdRes.h, IdRes.m, IdRes.r and IdRes.n listeners are bound here rather than in onCreate.
     */
    public void initImageView() {
        imageView = findViewById(IdRes.I);
        findViewById(IdRes.h).setOnClickListener(this);
        findViewById(IdRes.m).setOnClickListener(this);
        findViewById(IdRes.r).setOnClickListener(this);
        findViewById(IdRes.n).setOnClickListener(this);
        if (getIntent().getData() != null) {
            imageUri = getIntent().getData();
            try {
                // The orientation is set before setImage so that the first render already uses it.
                // An OutOfMemoryError while decoding is caught and reported, and the activity
                // stays open without an image.
                imageView.setOrientation(ExifHelper.getOrientation(this, imageUri, new FirebaseReporter()));
                imageView.setImage(ImageSource.uri(imageUri));
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
                new FirebaseReporter().report(err, "Exception");
            }
        } else {
            // Without a data URI there is nothing to show or share, so a toast is shown and the
            // activity closes.
            Toast.makeText(this, getResources().getString(StringRes.G), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Exactly one panel is shown when the id matches one of the three; an unknown id hides all of
     * them.
     */
    public void showTabPanel(int id) {
        for (int i = 0; i < tabPanels.length; i++) {
            if (tabPanels[i].getId() == id) {
                tabPanels[i].setVisibility(View.VISIBLE);
            } else {
                tabPanels[i].setVisibility(View.GONE);
            }
        }
    }
}
