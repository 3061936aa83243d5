// Stand-in for the ads SDK's remote placement config. There is no remote config here: values live
// in the app's "ad_config" preferences, and a key that was never stored gives the caller's default.
package ads;

import android.content.Context;
import android.content.SharedPreferences;

public class AdConfig {
    private final SharedPreferences prefs;

    public AdConfig(Context context) {
        prefs = context.getSharedPreferences("ad_config", Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
}
