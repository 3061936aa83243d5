// Stand-in for the ads SDK's interstitial callback (the SDK itself is a closed, network-backed library).
package ads;

/**
 * Told when an interstitial is over. openPremium is the SDK's "remove ads" route; the stand-in
 * shows no ad, so only onAdDismissed is ever called by it.
 */
public interface AdCallback {
    void onAdDismissed();

    void openPremium();
}
