/*
 * Exercises the multi-image picker over a fake media store that holds three supported images and
 * one GIF. Once the media-images permission is granted, the tutorial can be stepped through and
 * closed, images are found by their URI string and tapped, and "Done" starts PhotoResizerActivity
 * with the chosen URIs in tap order, then finishes the picker. Further tests cover a confirmation
 * that arrives after the screen is destroyed, confirming with nothing selected, and the permission
 * overlay that asks for access and then goes away once access is granted.
 */
package com.dalsarix.photoresizer.imageitempicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dalsarix.photoresizer.TestViews.find;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.TestImages;
import com.dalsarix.photoresizer.activity.PhotoResizerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectImageActivityTest {
    /**
     * The GIF is stored only so the test can check it is never offered.
     */
    private Uri first, second, third, gif;

    @Before
    public void setUp() throws Exception {
        TestImages.registerMediaStore();
        first = TestImages.add("a.jpg", "Camera", 40, 30);
        second = TestImages.add("b.png", "Camera", 30, 40);
        third = TestImages.add("c.jpg", "Camera", 20, 20);
        gif = TestImages.add("d.gif", "Camera", 20, 20);
    }

    private ActivityController<SelectImageActivity> open() {
        // setup runs create, start and resume; "max" is passed as in PremiumActivityTest.
        ActivityController<SelectImageActivity> controller = Robolectric.buildActivity(SelectImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectImageActivity.class).putExtra("max", 30)).setup();
        // Idles so the picker's posted load of the media store has run before any test looks for
        // images.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void grant() {
        // Granted on the application shadow; a test that skips this sees the permission overlay
        // instead of the gallery.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void pickingTwoAndConfirmingOpensTheResizerWithThem() {
        grant();
        SelectImageActivity activity = open().get();
        View picker = activity.findViewById(R.id.photo_editor_view);
        TextView title = activity.findViewById(R.id.selectTitle);
        assertEquals(View.GONE, activity.findViewById(R.id.permissionLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.galleryLayout).getVisibility());
        assertEquals(activity.getString(R.string.select_media_step_1_msg), title.getText().toString());
        // Two next taps move the tutorial from step 1 to step 3, where next is hidden because no
        // later step exists.
        activity.findViewById(R.id.nextButton).performClick();
        activity.findViewById(R.id.nextButton).performClick();
        assertEquals(activity.getString(R.string.select_media_step_3_msg), title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.nextButton).getVisibility());
        activity.findViewById(R.id.prevButton).performClick();
        assertEquals(activity.getString(R.string.select_media_step_2_msg), title.getText().toString());
        // Closing hides the tutorial's gallery layout, so the picker beneath it is ready to be
        // used.
        activity.findViewById(R.id.closeButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.galleryLayout).getVisibility());

        // The third image must be listed even though it is never picked.
        find(picker, third.toString());
        ArrayList<View> gifs = new ArrayList<>();
        picker.findViewsWithText(gifs, gif.toString(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Collects views whose content description contains the GIF's URI; an empty list means the
        // GIF was filtered out by its type.
        assertTrue("only jpg, jpeg, png and webp are offered", gifs.isEmpty());
        find(picker, first.toString()).performClick();
        find(picker, second.toString()).performClick();
        // Idles so posted selection updates have run before Done reads the selection.
        ShadowLooper.idleMainLooper();
        find(picker, "Done").performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoResizerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("main", started.getStringExtra("way"));
        // The list must keep tap order, first then second.
        assertEquals(Arrays.asList(first, second), started.getParcelableArrayListExtra("arrayListUri"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickArrivingAfterTheScreenIsGoneIsIgnored() {
        grant();
        ActivityController<SelectImageActivity> controller = open();
        View picker = controller.get().findViewById(R.id.photo_editor_view);
        find(picker, first.toString()).performClick();
        // The picker view is kept after its activity is destroyed, so the test can confirm a
        // selection that arrives too late.
        controller.pause().stop().destroy();
        find(picker, "Done").performClick();
        // Nothing may be started from the destroyed screen.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void confirmingNoneShowsTheNoImageToast() {
        grant();
        SelectImageActivity activity = open().get();
        find(activity.findViewById(R.id.photo_editor_view), "Done").performClick();
        // ShadowToast records the latest toast text, so nothing on screen has to be searched.
        assertEquals(activity.getString(R.string.noImageSelected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionTheOverlayAsksForIt() {
        ActivityController<SelectImageActivity> controller = open();
        SelectImageActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permissionLayout).getVisibility());
        // The overlay's action must request READ_MEDIA_IMAGES and nothing else, as the array
        // comparison below checks.
        activity.findViewById(R.id.actionLayout).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);

        // The grant is recorded before the result is delivered, so the picker's own permission
        // check succeeds when it runs.
        grant();
        // Pausing first follows the Android order: the permission result arrives while the
        // activity is paused, before it resumes.
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.permissionLayout).getVisibility());
        // After the grant the gallery loads, so the first image can now be found.
        find(activity.findViewById(R.id.photo_editor_view), first.toString());
    }
}
