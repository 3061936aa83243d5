/*
 * Checks in the background whether the remove-ads product is owned, and caches the result and the
 * product's store details in the default shared preferences. onCreate builds an IabHelper and
 * starts its setup; on success it queries the inventory for the single SKU. mGotInventoryListener
 * then writes price, currency code, title and description, when details came back, and always
 * writes the isAdsDisabled flag. onDestroy disposes the helper and nulls mHelper; both callbacks
 * check that field, so results arriving after disposal are dropped.
 */
package com.dalsarix.photoresizer.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalsarix.photoresizer.util.IabHelper;
import com.dalsarix.photoresizer.util.IabResult;
import com.dalsarix.photoresizer.util.Inventory;
import com.dalsarix.photoresizer.util.Purchase;

import java.util.Arrays;

public class CheckBilling {

    /**
     * Assigned in onCreate and cleared in onDestroy; null means disposed, and the setup and
     * inventory callbacks stop early on it.
     */
    IabHelper mHelper;
    SharedPreferences preferences;

    //write your own key
    String base64EncodedPublicKey = "xxxxxxxxxxxxxxxxxxx";

    String payload = "ANY_PAYLOAD_STRING";
    /**
     * The only product id queried and read back from the inventory; MyBilling uses the same
     * string.
     */
    final String SKU_REMOVE_ADS = "com.dalsarix.photoresizer.premium";
    public CheckBilling() {
    }

    /**
     * Assigns preferences, which the inventory listener writes through, so this must run before
     * any query result can arrive.
     */
    public void onCreate(Context context) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mHelper = new IabHelper(context, base64EncodedPublicKey);

        //turn off your debug logging warning
        mHelper.enableDebugLogging(false);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                // A failed setup returns here without a query, leaving whatever earlier runs
                // stored in preferences.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own
                try {

                    String[] _collection = new String[]{SKU_REMOVE_ADS};

                    // The true flag asks for SKU details along with purchases, limited to the
                    // one-item list; the null stands for no extra subscription SKUs.
                    mHelper.queryInventoryAsync(true, Arrays.asList(_collection), null, mGotInventoryListener);

                } catch (IabHelper.IabAsyncInProgressException e) {
                    // Thrown when the helper already has an async operation running; the query is
                    // then skipped and the stored flag keeps its previous value.
                    e.printStackTrace();
                    CrashlyticsTracker.report(e, "Exception");
                }

            }
        });
    }

    //Inventory Listener - use this to get second price, etc
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when the inventory query completes. It stores the product details and then the
        // ownership flag, each with a synchronous commit.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            Log.e("result", "" + result.toString());
            Log.e("inventory", "" + inventory.toString());
            Log.e("inventory detail", "" + inventory.hasDetails(SKU_REMOVE_ADS));

            // Details are written only when the store returned them; otherwise the previous price,
            // currencycode, title and description entries stay as they were.
            if (inventory.hasDetails(SKU_REMOVE_ADS)) {
                Log.e("inventory detail", "" + inventory.hasDetails(SKU_REMOVE_ADS));
                Log.e("inventory type", "" + inventory.getSkuDetails(SKU_REMOVE_ADS).getType());
                Log.e("inventory price", "" + inventory.getSkuDetails(SKU_REMOVE_ADS).getPrice());
                Log.e("inventory CurrencyCode", "" + inventory.getSkuDetails(SKU_REMOVE_ADS).getPriceCurrencyCode());
                Log.e("inventory Micros", "" + inventory.getSkuDetails(SKU_REMOVE_ADS).getPriceAmountMicros());
                Log.e("inventory title", "" + inventory.getSkuDetails(SKU_REMOVE_ADS).getTitle());
                Log.e("inventory description", "" + inventory.getSkuDetails(SKU_REMOVE_ADS).getDescription());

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
            // Example: no purchase record gives false. Any purchase record gives true, since
            // verifyDeveloperPayload returns true after reading the payload.
            Boolean isAdsDisabled = (mRemoveAds != null && verifyDeveloperPayload(mRemoveAds));
            Log.e("isAdsDisabled", "" + isAdsDisabled);

            // Rewritten on every successful query, so a purchase missing from the inventory sets
            // the flag back to false.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isAdsDisabled", isAdsDisabled);
            editor.commit();
        }
    };

    /**
     * Reads the payload and returns true for every purchase. The callers null-check p first,
     * because a null p would throw here.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    /**
     * Although the method declares IabAsyncInProgressException, it catches that and every other
     * Exception and reports them to Crashlytics. mHelper is nulled only when dispose returns
     * normally.
     */
    public void onDestroy() throws IabHelper.IabAsyncInProgressException {
        try {
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }

        }
        catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            CrashlyticsTracker.report(e, "Exception");
        }
        catch (IllegalArgumentException e) {
            CrashlyticsTracker.report(e, "Exception");
        }
        catch (Exception e) {
            CrashlyticsTracker.report(e, "Exception");
        }
    }
}
