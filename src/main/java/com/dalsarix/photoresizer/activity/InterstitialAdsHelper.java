/*
 * Shows a full-screen interstitial ad between user actions, with a brief progress dialog while it
 * loads and the in-house Ads_init ad as a fallback. The caller builds it, calls
 * loadInterstitialAd, and later calls showInterstitialAd with an ActionListener. When the dialog
 * is dismissed, the action runs and then whichever ad is ready is shown. The dialog is closed by
 * onAdLoaded or onError if a load is pending, or else by a one-second timer. The
 * isInterstitialAdLoading flag and the dialog field link these callbacks to the dialog logic.
 */
package com.dalsarix.photoresizer.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.inhouse.adslibrary.Ads_init;
import com.dalsarix.photoresizer.R;

public class InterstitialAdsHelper implements InterstitialAdListener {

    private Context mContext;
    private InterstitialAd mInterstitialAd;
    /**
     * True from loadInterstitialAd until onAdLoaded or onError; it decides whether the dialog
     * waits for a callback or for the timer.
     */
    private boolean isInterstitialAdLoading = false;
    private ProgressDialog dialog = null;
    /**
     * When true, each dismissed ad starts loading the next one.
     */
    private boolean reloadAd = false;

    public InterstitialAdsHelper(Context context) {
        mContext = context;
        // The ad unit id comes from a string resource, so it can differ per build without code
        // changes.
        mInterstitialAd = new InterstitialAd(mContext, mContext.getResources().getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(this);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // With reloadAd off, after one ad is shown nothing loads another until loadInterstitialAd
        // is called again.
        if (reloadAd) {
            loadInterstitialAd();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Dismissing the dialog here also fires its dismiss listener, so a failed load still runs
        // the caller's action and then tries the fallback ad.
        isInterstitialAdLoading = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Dismissing here is what lets the dismiss listener find isAdLoaded true and show the ad
        // straight away.
        isInterstitialAdLoading = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    public void loadInterstitialAd() {
        // The flag turns true only after loadAd is called, and is cleared by onAdLoaded or
        // onError.
        mInterstitialAd.loadAd();
        isInterstitialAdLoading = true;
    }

    public void showInterstitialAd(final InterstitialAdsHelper.ActionListener actionListener) {
        loadingAdsDialog(mContext, actionListener);
    }

    public void setReloadAd(boolean reloadAd) {
        this.reloadAd = reloadAd;
    }

    /**
     * Nulls the ad so destroy can be called twice. After this, loadInterstitialAd and
     * showInterstitialAd can no longer be used, since both use mInterstitialAd.
     */
    public void destroy() {
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }
    }

    private void loadingAdsDialog(Context context, final ActionListener actionListener) {
        // Each call replaces dialog, so the callbacks and the timer act only on the latest dialog.
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.loadingads_));
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The action runs first, whether or not any ad is then shown.
                actionListener.performAction();

                // Show the ad if it's ready. Otherwise, fall back to the in-house ad or load it.
                if (mInterstitialAd.isAdLoaded()) {
                    mInterstitialAd.show();
                } else {
                    // Falls back to the Ads_init interstitial if it is loaded; otherwise it only
                    // starts that load, so no ad is shown this time.
                    if (Ads_init.isLoaded()) {
                        Ads_init.showInterstitialAd(mContext, mContext.getPackageName(), mContext.getResources().getString(com.dalsarix.photoresizer.R.string.dev_name));
                    } else {
                        new Ads_init(mContext, mContext.getPackageName(), mContext.getResources().getString(com.dalsarix.photoresizer.R.string.dev_name)).loadInterstitialAds();
                    }
                }
            }
        });

        // Example: with no load pending, the dialog shows for 1000 ms, then its dismissal runs the
        // action and shows any ready ad. With a load pending, only onAdLoaded or onError closes
        // it.
        if (!isInterstitialAdLoading) {
            // Handler() binds to the calling thread's Looper, so showInterstitialAd must be called
            // on a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;

                    }
                }
            }, 1 * 1000);
        }
    }

    /**
     * Callback holding the user action to run once the loading dialog closes.
     */
    public interface ActionListener {
        void performAction();
    }
}
