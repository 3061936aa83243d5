// Stand-in for the billing library (Google Play Billing behind a licence check). This build has no
// licence key and no Play store, so every licence check answers unpaid and the app stays free.
package billing;

import android.app.Activity;
import android.content.Context;

public class BillingManager {
    public static final String PAID = "paid";
    public static final String UNPAID = "unpaid";

    public BillingManager(Context context) {
    }

    /**
     * The licence check: without a licence key there is nothing that could prove a purchase.
     */
    String checkLicence() {
        return UNPAID;
    }

    public final boolean isPremium() {
        return PAID.equals(checkLicence());
    }

    /**
     * A purchase ends in a licence check, and its answer stays in force.
     */
    public final String purchase(Activity activity) {
        return checkLicence();
    }
}
