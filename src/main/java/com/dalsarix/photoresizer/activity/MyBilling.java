/*
 * Runs in-app billing for the remove-ads product from an Activity: it checks ownership, launches
 * the purchase, consumes it, and passes activity results to the IabHelper. The Activity passes
 * itself in, calls onCreate, forwards onActivityResult, and calls onDestroy at the end. Because
 * onCreate casts the Activity to OnGetAdsRemoved, the Activity must implement that interface.
 * Query and purchase results go to the default shared preferences under isAdsDisabled and the
 * price, currencycode, title and description keys. A finished purchase, successful or failed,
 * calls getAdsRemoved. The inventory and purchase callbacks stop once onDestroy has nulled
 * mHelper.
 */
package com.dalsarix.photoresizer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalsarix.photoresizer.interfaces.OnGetAdsRemoved;
import com.dalsarix.photoresizer.util.IabHelper;
import com.dalsarix.photoresizer.util.IabResult;
import com.dalsarix.photoresizer.util.Inventory;
import com.dalsarix.photoresizer.util.Purchase;

import java.util.Arrays;

public class MyBilling {

    static final String TAG = "Photo Resizer";

    static final String SKU_REMOVE_ADS = "com.dalsarix.photoresizer.premium";

    /**
     * Request code for the purchase flow's activity result, which onActivityResult hands to the
     * helper.
     */
    static final int RC_REQUEST = 10111; // (arbitrary)

    /**
     * Built in onCreate and nulled in onDestroy; purchaseRemoveAds and consume use it without a
     * null check, so onCreate must run first.
     */
    IabHelper mHelper;

    /**
     * Assigned in onCreate from the activity; the purchase callback calls it after both success
     * and failure.
     */
    OnGetAdsRemoved getAdsRemoved;
    //write your own key
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    // Does the user have Ads disabled?
    Boolean isAdsDisabled = false;

    /**
     * Sent as the developer payload when the purchase flow is launched.
     */
    String payload = "ANY_PAYLOAD_STRING";

    SharedPreferences preferences;
    Activity activity;

    public MyBilling(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {

        preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // Throws ClassCastException if the activity does not implement OnGetAdsRemoved.
        getAdsRemoved = (OnGetAdsRemoved) this.activity;

        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(activity, base64EncodedPublicKey);

        //turn off your debug logging warning
        mHelper.enableDebugLogging(false);

        Log.d(TAG, "Starting setup.");

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we
                // own
                Log.d(TAG, "Setup successful. Querying inventory.");

                try {

                    String[] _collection = new String[]{SKU_REMOVE_ADS};

                    // Queries purchases plus the details of this one SKU, with no subscription
                    // SKUs; results arrive in mGotInventoryListener.
                    mHelper.queryInventoryAsync(true, Arrays.asList(_collection), null, mGotInventoryListener);

                } catch (IabHelper.IabAsyncInProgressException e) {
                    // Another async operation was running, so no query is made and the stored flag
                    // keeps its previous value.
                    e.printStackTrace();
                    CrashlyticsTracker.report(e, "Exception");
                }


            }
        });

    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Stores the SKU details when present, then always rewrites isAdsDisabled from the
        // purchase record, using synchronous commits.
        public void onQueryInventoryFinished (IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            if (inventory.hasDetails(SKU_REMOVE_ADS)) {
                //use preferences to store the details
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("price", inventory.getSkuDetails(SKU_REMOVE_ADS).getPrice());
                editor.putString("currencycode", inventory.getSkuDetails(SKU_REMOVE_ADS).getPriceCurrencyCode());
                editor.putString("title", inventory.getSkuDetails(SKU_REMOVE_ADS).getTitle());
                editor.putString("description", inventory.getSkuDetails(SKU_REMOVE_ADS).getDescription());
                editor.commit();
            }

            // Check for premium purchase.
            Purchase mRemoveAds = inventory.getPurchase(SKU_REMOVE_ADS);
            // Example: an owned purchase gives true and no purchase gives false; the payload check
            // itself passes every purchase.
            Boolean isAdsDisabled = (mRemoveAds != null && verifyDeveloperPayload(mRemoveAds));
            Log.e("isAdsDisabled", "" + isAdsDisabled);

            // Only this local value is stored; the isAdsDisabled field is set only by removeAds.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isAdsDisabled", isAdsDisabled);
            editor.commit();
        }
    };

    /**
     * If called off the UI thread, the flow is posted and the outer catch sees only failures in
     * posting it. If called on the UI thread, runOnUiThread runs the flow at once, inside the try.
     */
    public void purchaseRemoveAds() {

        try {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        mHelper.launchPurchaseFlow(activity, SKU_REMOVE_ADS,
                                RC_REQUEST, mPurchaseFinishedListener,
                                payload);

                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                        CrashlyticsTracker.report(e, "Exception");
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
            CrashlyticsTracker.report(e, "Exception");
            alert(e.getMessage().toString());
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // The activity gets the same argument-free callback for failure and for success; only
            // removeAds, which runs on success, sets the stored flag.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);

                getAdsRemoved.getAdsRemoved();


                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Only the remove-ads SKU is acted on; success for any other SKU neither stores the
            // flag nor calls back.
            if (purchase.getSku().equals(SKU_REMOVE_ADS)) {

                removeAds();
                getAdsRemoved.getAdsRemoved();
            }
        }
    };

    /**
     * Sets the in-memory flag and the stored one together, so readers of either see the purchase.
     */
    private void removeAds() {
        // we bought the premium upgrade!
        isAdsDisabled = true;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isAdsDisabled", true);
        editor.commit();
    }

    /**
     * If a remove-ads purchase is owned, it is consumed, so the store no longer lists it. The
     * stored isAdsDisabled flag is not changed here and stays true until a later inventory query
     * rewrites it.
     */
    public void consume () {
        try {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    Purchase gasPurchase = inventory.getPurchase(SKU_REMOVE_ADS);

                    if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                        Log.d(TAG, "We have gas. Consuming it.");

                        try {
                            // Passes the same purchase that was just checked; the result is only
                            // logged.
                            mHelper.consumeAsync(inventory.getPurchase(SKU_REMOVE_ADS), new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {

                                    Log.e("Consume", "Comsumed: " + result);
                                }
                            });


                        } catch (IabHelper.IabAsyncInProgressException e) {
                            // This complaint shows an alert dialog to the user as well as logging.
                            complain("Error consuming gas. Another async operation in progress.");
                            Log.e("Consume", " Consume Error: " + e);
                            CrashlyticsTracker.report(e, "Exception");
                        }
                        // Once consumption has been started or has failed, nothing else runs;
                        // without a purchase, the listener does nothing.
                        return;

                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            Log.e("Consume", "Error: " + e);
            CrashlyticsTracker.report(e, "Exception");
        }
    }

    /**
     * Returns true when the helper handled the result, or when mHelper is already disposed. It
     * returns false when the activity must handle the result itself; for example, after onDestroy
     * any request code gives true.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
                + data);

        if (mHelper == null) return true;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            return false;
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }
    }

    /**
     * Reads the payload and returns true for every purchase, so only a null purchase would fail,
     * and that with an exception.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    /**
     * Although the method declares IabAsyncInProgressException, it catches and reports every
     * Exception. mHelper is nulled only when dispose returns normally.
     */
    public void onDestroy() throws IabHelper.IabAsyncInProgressException {
        Log.d(TAG, "Destroying helper.");
        try {
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            CrashlyticsTracker.report(e, "Exception");
        } catch (IllegalArgumentException e) {
            CrashlyticsTracker.report(e, "Exception");
        } catch (Exception e) {
            CrashlyticsTracker.report(e, "Exception");
        }
    }

    /**
     * Logs at error level with a fixed prefix, then shows the same message in a dialog.
     */
    void complain(String message) {
        Log.e(TAG, "**** Photo Overlays Error: " + message);
        alert(message);
    }

    void alert(final String message) {
        try {
            // The dialog is built on the UI thread, so billing callbacks on other threads can call
            // alert.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                    bld.setMessage(message);
                    bld.setNeutralButton("OK", null);
                    Log.d(TAG, "Showing alert dialog: " + message);
                    bld.create().show();
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
            CrashlyticsTracker.report(e, "Exception");
        }
    }
}
