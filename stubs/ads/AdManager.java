// Stand-in for the ads SDK's manager (banners, interstitials, native ads). It shows no ad: banners
// keep their container empty, an interstitial is over at once, a native slot stays empty.
package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

public class AdManager {
    private static final String TAG = "AdManager";
    private boolean premium;

    public AdManager(Context context) {
    }

    /**
     * Premium users get no banner handle at all (null).
     */
    public AdBanner showBanner(ViewGroup container, int placementId, boolean collapsible) {
        if (premium || container == null)
            return null;
        Log.i(TAG, "banner " + placementId + ": no ad in this build");
        return new AdBanner(container);
    }

    /**
     * No ad is shown, so the interstitial is dismissed at once.
     */
    public void showInterstitial(Activity activity, int placementId, AdCallback callback) {
        Log.i(TAG, "interstitial " + placementId + ": no ad in this build");
        if (callback != null)
            callback.onAdDismissed();
    }

    public void showNative(ViewGroup container, int placementId, boolean large) {
        Log.i(TAG, "native " + placementId + ": no ad in this build");
    }

    public void applyStyle(Activity activity, ViewGroup container, BannerStyle.Builder builder) {
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }
}
