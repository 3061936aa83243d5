// Stand-in for the billing library's settings store: it remembers the premium flag the app last
// saw (in the "premium_settings" preferences).
package billing;

import android.content.Context;
import android.content.SharedPreferences;

public class PremiumSettings {
    private final SharedPreferences prefs;

    public PremiumSettings(Context context) {
        prefs = context.getSharedPreferences("premium_settings", Context.MODE_PRIVATE);
    }

    public void setPremium(boolean premium) {
        prefs.edit().putBoolean("premium", premium).apply();
    }
}
