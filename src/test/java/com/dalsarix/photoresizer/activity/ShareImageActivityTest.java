/*
 * Checks ShareImageActivity in two cases: built without data, it finishes at once; built with a
 * media-store image, it shows that image in a SubsamplingScaleImageView, and its controls start
 * the expected intents. Taps are spaced two seconds apart on the main looper, because the screen
 * ignores taps that come too close together. The control test runs as one ordered sequence, since
 * each tap changes the state the next one starts from.
 */
package com.dalsarix.photoresizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.TestImages;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageActivityTest {
    @Test
    public void withoutAnImageItFinishes() {
        assertTrue(Robolectric.buildActivity(ShareImageActivity.class).setup().get().isFinishing());
    }

    /** A tap, after the 1.5 s the screen waits between taps. */
    private static void tap(Activity activity, int id) {
        // Two seconds of fake time clears the 1.5 s wait, so the performClick that follows is
        // accepted rather than dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(id).performClick();
    }

    @Test
    public void showsTheImageAndItsControlsDoWhatTheirHandlersSay() throws Exception {
        TestImages.registerMediaStore();
        Uri image = TestImages.add("a.jpg", "Photo Resizer", 40, 30);
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class,
                new Intent().setData(image)).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        SubsamplingScaleImageView view = activity.findViewById(R.id.I);
        // The image decodes in the background, so this polls up to 1500 times at 20 ms until the
        // view reports a source width.
        for (int i = 0; i < 1500 && view.getSWidth() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // 40 is the width passed to TestImages.add, so the view has decoded the stored file.
        assertEquals(40, view.getSWidth()); // the image is shown
        assertEquals(View.VISIBLE, activity.findViewById(R.id.i0).getVisibility());

        tap(activity, R.id.c0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.X).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.Z).getVisibility());

        tap(activity, R.id.U);
        ShadowActivity.IntentForResult mail = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
        assertEquals("mailto", mail.intent.getData().getScheme());
        // A canceled result still has to be delivered; the visibility checks below depend on the
        // screen handling it.
        shadow.receiveResult(mail.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.findViewById(R.id.i0).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.x0).getVisibility());

        tap(activity, R.id.n);
        // Only the prefix is checked; the value after "id=" is not asserted.
        assertTrue(shadow.getNextStartedActivity().getData().toString()
                .startsWith("https://play.google.com/store/apps/developer?id="));

        tap(activity, R.id.m);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Besides starting MainActivity, this last tap also finishes the screen.
        assertTrue(activity.isFinishing());
    }
}
