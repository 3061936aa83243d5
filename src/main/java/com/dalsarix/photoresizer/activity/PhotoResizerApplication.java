package com.dalsarix.photoresizer.activity;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import ads.AdConfig;
import ads.AdManager;
import billing.BillingManager;
import billing.PremiumSettings;

/**
 * The app object: holds the ads, the ad settings, billing and the premium settings the screens
 * read, and sets up Firebase for FirebaseReporter.
 */
public class PhotoResizerApplication extends Application {
    public AdManager adManager;
    public AdConfig adConfig;
    public BillingManager billingManager;
    public PremiumSettings settings;

    // The picker's error message dialog is shown once per run, after that its plain error view.
    private boolean dialogShown = false;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        billingManager = new BillingManager(this);
        settings = new PremiumSettings(this);
        adConfig = new AdConfig(this);
        adManager = new AdManager(this);
        adManager.setPremium(isPremium());
    }

    public boolean isPremium() {
        return billingManager.isPremium();
    }

    public boolean shouldShowDialog() {
        if (dialogShown)
            return false;
        dialogShown = true;
        return true;
    }
}
