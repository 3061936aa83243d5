/*
 * Walks the picker from an empty selection to launch. Two photos go into one album, and Done is
 * first refused with a toast. The test then opens the album, picks one photo, and Done starts the
 * resizer with only that uri.
 */
package com.dalsarix.photoresizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dalsarix.photoresizer.TestViews.find;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.TestImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerActivityTest {

    @Test
    public void doneNeedsOnePickThenOpensTheResizer() throws Exception {
        TestImages.registerMediaStore();
        Uri photo = TestImages.add("a.jpg", "Holiday", 40, 30);
        TestImages.add("b.jpg", "Holiday", 30, 40);
        ImagePickerActivity activity = Robolectric.buildActivity(ImagePickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class).putExtra("max", 30)).setup().get();
        // Runs the activity's posted work so the album list exists before it is searched.
        ShadowLooper.idleMainLooper();
        View list = activity.findViewById(R.id.frame_container);

        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(activity.getString(R.string.min_count_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((View) find(list, "Holiday (2)").getParent()).performClick(); // the album cell
        // Advancing the clock one second lets the album's photo grid load after the tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Photo cells are found by their uri string, which find matches as text or as content
        // description.
        find(list, photo.toString()).performClick();
        assertEquals("1", ((TextView) activity.findViewById(R.id.txtCount)).getText().toString());
        activity.findViewById(R.id.btn_done).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoResizerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("main", started.getStringExtra("way"));
        // Only the picked photo is passed on; the second image is left out.
        assertEquals(Collections.singletonList(photo), started.getParcelableArrayListExtra("arrayListUri"));
        assertTrue(activity.isFinishing());
    }
}
