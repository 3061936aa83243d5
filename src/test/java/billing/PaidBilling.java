package billing;

import android.content.Context;

/** A paid licence, for tests only: the app's billing stand-in always answers unpaid. */
public class PaidBilling extends BillingManager {
    public PaidBilling(Context context) {
        super(context);
    }

    @Override
    String checkLicence() {
        return PAID;
    }
}
