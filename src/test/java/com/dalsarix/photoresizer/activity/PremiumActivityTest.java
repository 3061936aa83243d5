/*
 * Drives the premium upgrade flow in Robolectric: the image picker's upgrade text starts
 * PremiumActivity for a result, and each test checks what comes of that result. With the default
 * billing, a purchase stays unpaid, "premium" is written as false and the picker keeps its banner.
 * With PaidBilling swapped onto the application object, the picker drops its banner when the
 * result arrives and the resizer drops its banner on its next resume. Under a plain Application,
 * PremiumActivity opens an error dialog during setup, and that dialog's contact path is checked.
 */
package com.dalsarix.photoresizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dalsarix.photoresizer.TestViews.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.TestImages;
import com.dalsarix.photoresizer.imageitempicker.SelectImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import billing.BillingManager;
import billing.PaidBilling;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumActivityTest {

    /**
     * Builds the picker through create, start and resume, with a "max" extra of 30, so every test
     * starts from a live, resumed picker.
     */
    private static SelectImageActivity picker() {
        return Robolectric.buildActivity(SelectImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectImageActivity.class).putExtra("max", 30)).setup().get();
    }

    @Test
    public void buyingStaysUnpaidAndClosingReturnsOkToThePicker() {
        PhotoResizerApplication app = (PhotoResizerApplication) RuntimeEnvironment.getApplication();
        SelectImageActivity picker = picker();
        picker.findViewById(R.id.upgradeText).performClick();
        // The picker must start the premium screen for a result rather than plainly, so the same
        // request intent can be handed back later through receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), request.intent.getComponent().getClassName());

        // The premium screen is built from the exact intent the picker sent, so it sees the same
        // extras a real launch would.
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, request.intent).setup().get();
        View screen = premium.findViewById(R.id.premiumContainer);
        find(screen, premium.getString(R.string.premiumTitle));
        find(screen, premium.getString(R.string.premiumSubtitle));
        find(screen, "Go premium").performClick();
        // The status shown after the tap must still be BillingManager.UNPAID, because the default
        // billing does not complete a purchase.
        find(screen, BillingManager.UNPAID);
        assertFalse(app.isPremium());

        find(screen, "close").performClick();
        assertTrue(premium.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(premium).getResultCode());
        // The default of true makes this check meaningful: it passes only if a false value was
        // actually stored under "premium".
        assertFalse(app.getSharedPreferences("premium_settings", Context.MODE_PRIVATE).getBoolean("premium", true));

        // Hands the premium screen's own result intent back to the picker; with billing still
        // unpaid, the picker's result handling leaves the banner visible.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(premium).getResultIntent());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.bottom_banner_ad_layout).getVisibility());
    }

    @Test
    public void aPaidBillingDropsThePickerAndResizerBanners() throws Exception {
        TestImages.registerMediaStore();
        PhotoResizerApplication app = (PhotoResizerApplication) RuntimeEnvironment.getApplication();
        SelectImageActivity picker = picker();
        ArrayList<android.net.Uri> uris = new ArrayList<>();
        uris.add(TestImages.add("a.jpg", "Camera", 40, 30));
        ActivityController<PhotoResizerActivity> resizer = Robolectric.buildActivity(PhotoResizerActivity.class,
                new Intent(app, PhotoResizerActivity.class).putExtra("way", "main")
                        .putParcelableArrayListExtra("arrayListUri", uris)).setup();
        View resizerBanner = resizer.get().findViewById(R.id.banner_container_top);
        assertEquals(View.VISIBLE, resizerBanner.getVisibility());

        // Premium is switched on by replacing the billing manager on the application object, which
        // the screens read when they handle the result or resume.
        app.billingManager = new PaidBilling(app);
        picker.findViewById(R.id.upgradeText).performClick();
        Intent premium = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The premium screen is never built here; an empty OK result is enough to make the picker
        // look at the billing state again.
        shadowOf(picker).receiveResult(premium, Activity.RESULT_OK, new Intent());
        assertEquals(View.GONE, picker.findViewById(R.id.bottom_banner_ad_layout).getVisibility());
        // The resizer was set up before billing changed, so its banner only goes after a pause and
        // resume cycle.
        resizer.pause().resume();
        assertEquals(View.GONE, resizerBanner.getVisibility());
    }

    @Test
    @Config(application = Application.class)
    public void withoutTheAppObjectTheErrorDialogOffersContact() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(premium.getString(R.string.errorTitle), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());

        // The negative button starts a mail intent for a result rather than closing the screen;
        // the screen finishes only once that result comes back, even a canceled one.
        dialog.findViewById(R.id.negativeButton).performClick();
        ShadowActivity.IntentForResult mail = shadowOf(premium).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
        assertEquals(premium.getString(R.string.supportEmail), mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(4444, mail.requestCode);
        assertFalse(premium.isFinishing());
        shadowOf(premium).receiveResult(mail.intent, Activity.RESULT_CANCELED, null);
        assertTrue(premium.isFinishing());
    }
}
