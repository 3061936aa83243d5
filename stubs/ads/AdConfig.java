// Stand-in for the ads SDK's remote placement config. There is no ad configuration service here:
// every key gives the caller's default.
package ads;

import android.content.Context;

public class AdConfig {
    public AdConfig(Context context) {
    }

    public int getInt(String key, int defaultValue) {
        return defaultValue;
    }
}
