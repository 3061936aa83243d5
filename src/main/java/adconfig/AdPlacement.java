/*
 * Lists the string keys for each ad slot in the app, one per screen and ad kind, each value being
 * its constant's name in lower case.
 */
package adconfig;

/**
 * Ad placement keys, looked up in the ad config (AdConfig.getInt) for each place that shows an ad.
 */
public final class AdPlacement {
    public static final String IMAGE_PICKER_ACTIVITY_TOP_BANNER = "image_picker_activity_top_banner";
    public static final String PHOTO_RESIZER_ACTIVITY_TOP_BANNER = "photo_resizer_activity_top_banner";
    public static final String PHOTO_RESIZER_ACTIVITY_NATIVE = "photo_resizer_activity_native";
    public static final String RECYCLER_PHOTO_ADAPTER_INTERSTITIAL = "recycler_photo_adapter_interstitial";
    /**
     * ImageAdapter reads this key with getInt and a fallback of 0 for its saved-photo
     * interstitial.
     */
    public static final String RECYCLER_SAVE_PHOTO_ADAPTER_INTERSTITIAL = "recycler_save_photo_adapter_interstitial";
    public static final String SAVED_HISTORY_ACTIVITY_BOTTOM_BANNER = "saved_history_activity_bottom_banner";
    public static final String SHARE_IMAGE_ACTIVITY_BOTTOM_BANNER = "share_image_activity_bottom_banner";
    public static final String SHARE_IMAGE_ACTIVITY_INTERSTITIAL = "share_image_activity_interstitial";

    /**
     * No instances are made; only the constants are used.
     */
    private AdPlacement() {
    }
}
