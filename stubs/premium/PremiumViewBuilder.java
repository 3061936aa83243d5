// Stand-in for the premium library's view builder. The plain stand-in view draws the title,
// subtitle, purchase control, support e-mail and close control with these settings; it sells no
// offer, trial or feature list, so those settings are accepted and not drawn.
package premium;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ImageView;

import billing.BillingManager;

/**
 * Keeps its settings in package-private fields that PremiumView reads directly in its constructor,
 * with defaults such as black text on white and a 30 by 30 close control before density scaling;
 * an unset overlay visibility stays 0, which Android reads as VISIBLE, every setter returns the
 * builder for chaining, and each build call makes a new view from the current values.
 */
public class PremiumViewBuilder {
    final Activity activity;
    final PremiumView.Callback callback;
    final BillingManager billingManager;
    String title;
    String subtitle;
    String supportEmail;
    String textFont;
    String titleFont;
    int titleColor = Color.BLACK;
    int subtitleColor = Color.BLACK;
    int emailTextColor = Color.BLUE;
    int titleTextSize = 18;
    int subtitleTextSize = 16;
    int backgroundColor = Color.WHITE;
    int backgroundImage;
    ImageView.ScaleType backgroundScaleType = ImageView.ScaleType.CENTER_CROP;
    int overlayVisibility;
    int closeButtonColor = Color.BLACK;
    int closeButtonBackgroundColor = Color.TRANSPARENT;
    int closeIconWidth = 30;
    int closeIconHeight = 30;
    int[] closeMargins = new int[4];
    int purchaseButtonColor = Color.LTGRAY;
    int purchaseButtonTextColor = Color.BLACK;
    int purchaseButtonTextSize = 18;
    int purchaseButtonCornerRadius;
    int footerColor = Color.TRANSPARENT;
    int footerTextSize = 15;

    private PremiumViewBuilder(Activity activity, PremiumView.Callback callback, BillingManager billingManager) {
        this.activity = activity;
        this.callback = callback;
        this.billingManager = billingManager;
    }

    public static PremiumViewBuilder create(Activity activity, PremiumView.Callback callback, BillingManager billingManager) {
        return new PremiumViewBuilder(activity, callback, billingManager);
    }

    public PremiumView build() {
        return new PremiumView(this);
    }

    public PremiumViewBuilder setTitle(String title) { this.title = title; return this; }
    public PremiumViewBuilder setTitleColor(int color) { titleColor = color; return this; }
    public PremiumViewBuilder setTitleTextSize(int size) { titleTextSize = size; return this; }
    public PremiumViewBuilder setTitleFont(String font) { titleFont = font; return this; }
    public PremiumViewBuilder setSubtitle(String subtitle) { this.subtitle = subtitle; return this; }
    public PremiumViewBuilder setSubtitleColor(int color) { subtitleColor = color; return this; }
    public PremiumViewBuilder setSubtitleTextSize(int size) { subtitleTextSize = size; return this; }
    public PremiumViewBuilder setTextFont(String font) { textFont = font; return this; }
    public PremiumViewBuilder setSupportEmail(String email) { supportEmail = email; return this; }
    public PremiumViewBuilder setEmailTextColor(int color) { emailTextColor = color; return this; }
    public PremiumViewBuilder setBackgroundColor(int color) { backgroundColor = color; return this; }
    public PremiumViewBuilder setBackgroundImage(int drawableRes) { backgroundImage = drawableRes; return this; }
    public PremiumViewBuilder setBackgroundScaleType(ImageView.ScaleType type) { backgroundScaleType = type; return this; }
    /** Visibility of the dimming layer over the background. */
    public PremiumViewBuilder setOverlayVisibility(int visibility) { overlayVisibility = visibility; return this; }
    public PremiumViewBuilder setCloseButtonColor(int color) { closeButtonColor = color; return this; }
    public PremiumViewBuilder setCloseButtonBackgroundColor(int color) { closeButtonBackgroundColor = color; return this; }
    public PremiumViewBuilder setCloseIconSize(int width, int height) { closeIconWidth = width; closeIconHeight = height; return this; }
    public PremiumViewBuilder setCloseIconMargins(int left, int top, int right, int bottom) { closeMargins = new int[]{left, top, right, bottom}; return this; }
    public PremiumViewBuilder setPurchaseButtonColor(int color) { purchaseButtonColor = color; return this; }
    public PremiumViewBuilder setPurchaseButtonTextColor(int color) { purchaseButtonTextColor = color; return this; }
    public PremiumViewBuilder setPurchaseButtonTextSize(int size) { purchaseButtonTextSize = size; return this; }
    public PremiumViewBuilder setPurchaseButtonCornerRadius(int radius) { purchaseButtonCornerRadius = radius; return this; }
    public PremiumViewBuilder setFooterColor(int color) { footerColor = color; return this; }
    public PremiumViewBuilder setFooterTextSize(int size) { footerTextSize = size; return this; }

    // Drawn by the library's own drawables, offers, trial and feature list: not drawn by the stand-in.
    public PremiumViewBuilder setCloseIcon(String drawableName) { return this; }
    public PremiumViewBuilder setPurchaseButtonBackground(String drawableName) { return this; }
    public PremiumViewBuilder setBulletIcon(String drawableName) { return this; }
    public PremiumViewBuilder setBulletColor(int color) { return this; }
    public PremiumViewBuilder setBulletSize(int size) { return this; }
    public PremiumViewBuilder setBulletMarginLeft(int margin) { return this; }
    public PremiumViewBuilder setBulletMarginTop(int margin) { return this; }
    public PremiumViewBuilder setBulletMarginRight(int margin) { return this; }
    public PremiumViewBuilder setBulletMarginBottom(int margin) { return this; }
    public PremiumViewBuilder setBulletOffset(int offset) { return this; }
    public PremiumViewBuilder setOfferBackgroundColor(int color) { return this; }
    public PremiumViewBuilder setOfferBanner(String drawableName) { return this; }
    public PremiumViewBuilder setOfferBorderColor(int color) { return this; }
    public PremiumViewBuilder setOfferTitleColor(int color) { return this; }
    public PremiumViewBuilder setOfferPriceColor(int color) { return this; }
    public PremiumViewBuilder setOfferTextColor(int color) { return this; }
    public PremiumViewBuilder setOfferVisible(boolean visible) { return this; }
    public PremiumViewBuilder setPaidButtonColor(int color) { return this; }
    public PremiumViewBuilder setPaidButtonTextColor(int color) { return this; }
    public PremiumViewBuilder setPaidButtonDisabledColor(int color) { return this; }
    public PremiumViewBuilder setTrialButtonColor(int color) { return this; }
    public PremiumViewBuilder setTrialButtonText(String text) { return this; }
    public PremiumViewBuilder setTrialButtonTextColor(int color) { return this; }
    public PremiumViewBuilder setTrialButtonBackground(String drawableName) { return this; }
    public PremiumViewBuilder setTrialButtonCornerRadius(int radius) { return this; }
    public PremiumViewBuilder setTrialButtonPadding(int left, int top, int right, int bottom) { return this; }
}
