// Stand-in for the premium library's purchase view. It is plain: title, subtitle, a purchase
// control, a status line, the support e-mail and a close control. The purchase goes to the
// billing stand-in, whose licence check answers "unpaid"; the view shows that answer.
package premium;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import billing.BillingManager;

/**
 * Lays out a FrameLayout holding an optional background image, a dimming overlay and a vertical
 * column built from the builder's settings, with sizes scaled by the display density; the purchase
 * control writes the string that the billing manager's purchase returns into the status line, and
 * close or onDestroy detach the root from its parent, after which getView returns null.
 */
public class PremiumView {

    public interface Callback {
        void onClose();
    }

    private final Activity activity;
    private final BillingManager billingManager;
    private FrameLayout root;
    private TextView statusText;

    PremiumView(PremiumViewBuilder b) {
        activity = b.activity;
        billingManager = b.billingManager;
        root = new FrameLayout(activity);
        root.setBackgroundColor(b.backgroundColor);
        if (b.backgroundImage != 0) {
            ImageView background = new ImageView(activity);
            background.setImageResource(b.backgroundImage);
            background.setScaleType(b.backgroundScaleType);
            root.addView(background, new FrameLayout.LayoutParams(-1, -1));
        }
        View overlay = new View(activity);
        overlay.setBackgroundColor(0x33000000);
        overlay.setVisibility(b.overlayVisibility);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(16);
        content.setPadding(pad, pad, pad, pad);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));

        Button close = new Button(activity);
        close.setText("\u2715");
        close.setTextColor(b.closeButtonColor);
        close.setBackgroundColor(b.closeButtonBackgroundColor);
        close.setContentDescription("close");
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(b.closeIconWidth), dp(b.closeIconHeight));
        closeParams.setMargins(dp(b.closeMargins[0]), dp(b.closeMargins[1]), dp(b.closeMargins[2]), dp(b.closeMargins[3]));
        closeParams.gravity = Gravity.START;
        close.setPadding(0, 0, 0, 0);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.callback.onClose();
            }
        });
        content.addView(close, closeParams);

        content.addView(text(b.title, b.titleColor, b.titleTextSize, font(b.titleFont)));
        content.addView(text(b.subtitle, b.subtitleColor, b.subtitleTextSize, font(b.textFont)));

        Button purchase = new Button(activity);
        purchase.setText("Go premium");
        purchase.setAllCaps(false);
        purchase.setTextColor(b.purchaseButtonTextColor);
        purchase.setTextSize(b.purchaseButtonTextSize);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(b.purchaseButtonColor);
        shape.setCornerRadius(dp(b.purchaseButtonCornerRadius));
        purchase.setBackground(shape);
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusText.setText(billingManager.purchase(activity));
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
        buttonParams.topMargin = dp(24);
        content.addView(purchase, buttonParams);

        statusText = text("", b.titleColor, b.subtitleTextSize, font(b.textFont));
        content.addView(statusText);
        TextView footer = text(b.supportEmail, b.emailTextColor, b.footerTextSize, font(b.textFont));
        footer.setBackgroundColor(b.footerColor);
        content.addView(footer);
    }

    private TextView text(String value, int color, int size, Typeface typeface) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        if (typeface != null)
            view.setTypeface(typeface);
        view.setPadding(0, dp(8), 0, 0);
        return view;
    }

    /**
     * A font the app's assets don't hold leaves the default typeface.
     */
    private Typeface font(String assetName) {
        if (assetName == null)
            return null;
        try {
            return Typeface.createFromAsset(activity.getAssets(), assetName);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public View getView() {
        return root;
    }

    /**
     * The devices on which the library's own ads would be test ads.
     */
    public void setTestDevices(List<String> devices) {
    }

    /**
     * Takes the view off the screen.
     */
    public void close() {
        if (root != null && root.getParent() instanceof ViewGroup)
            ((ViewGroup) root.getParent()).removeView(root);
    }

    public void onDestroy() {
        close();
        root = null;
        statusText = null;
    }
}
