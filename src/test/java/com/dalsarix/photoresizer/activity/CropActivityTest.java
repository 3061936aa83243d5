/*
 * Drives the crop flow end to end. setUp opens PhotoResizerActivity on one 400x300 photo.
 * chooseCrop taps that item's crop control and picks entries in the list dialogs that follow, and
 * enter fills the size dialog. crop then runs the CropActivity the resizer started and measures
 * the image saved into result slot 1. Background work is awaited with waitUntil, which idles the
 * main looper between checks. Tests cover ratio crops, exact-size crops, the size dialog's checks,
 * a save that overlaps a pause, and an unreadable source.
 */
package com.dalsarix.photoresizer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.TestImages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {
    private ActivityController<PhotoResizerActivity> resizerController;
    private PhotoResizerActivity resizer;

    @Before
    public void setUp() throws Exception {
        TestImages.registerMediaStore();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(TestImages.add("photo.jpg", "Camera", 400, 300));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoResizerActivity.class)
                .putExtra("way", "main").putParcelableArrayListExtra("arrayListUri", uris);
        resizerController = Robolectric.buildActivity(PhotoResizerActivity.class, intent).setup();
        resizer = resizerController.get();
        // The adapter and its rows appear only after asynchronous loading, so one idle is not
        // enough and the test polls.
        waitUntil(() -> resizer.photoAdapter != null && resizer.photoList.getChildCount() > 0);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of 10 ms, about 30 s, before the final assertion fails the test; each
        // round idles the main looper so posted callbacks run while other threads get time.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the first photo's crop control, then the given item of each list dialog in turn. */
    private Dialog chooseCrop(int... items) {
        // Always acts on adapter position 0, the source photo; its view holder must already be
        // bound, which setUp's wait ensures.
        resizer.photoList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selectFrame).performClick();
        // Each index clicks the list in the most recent dialog. For example, chooseCrop(1, 0)
        // picks entry 1 in the first dialog, then entry 0 in the dialog that opens. Idling after
        // each click lets the next dialog show before it is read.
        for (int item : items) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((ListView) dialog.findViewById(R.id.optionListView)).performItemClick(null, item, item);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static void enter(Dialog dialog, String width, String height) {
        ((EditText) dialog.findViewById(R.id.widthEditText)).setText(width);
        ((EditText) dialog.findViewById(R.id.heightEditText)).setText(height);
        // The dialog stays the same object across calls, so a test can press its button repeatedly
        // and read the error each time.
        dialog.findViewById(R.id.alert_button).performClick();
    }

    /** Runs CropActivity on the intent the adapter started, crops, and returns the saved slot 1 size. */
    private int[] crop() throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // checked once.
        Intent intent = shadowOf(resizer).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), intent.getComponent().getClassName());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        waitUntil(() -> crop.cropView.imageView.getDrawable() != null);
        // The cropper sets its size to the bitmap's in onLayout and asks for one more pass there, which the
        // framework drops; the crop reads the image view's size, so the test runs that pass (as a later layout would).
        crop.cropView.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the 1.5 s click guard
        crop.cropButton.performClick();
        // The save and finish happen off the test's thread; slot 1 of imageUris holds the result
        // for the photo in slot 0.
        waitUntil(() -> crop.isFinishing() && resizer.imageUris.get(1) != null);
        return TestImages.size((Uri) resizer.imageUris.get(1));
    }

    @Test
    public void squareRatioCropFillsTheResultSlot() throws Exception {
        // The display scale is 400/320 = 1.25, so the 240 px window becomes 240 * 1.25 = 300 px on
        // each side.
        chooseCrop(1, 0);
        // The 400x300 photo shows at 320x240; the 1:1 window (240x240) is cut from the full-size image.
        assertArrayEquals(new int[]{300, 300}, crop());
    }

    @Test
    public void freeAndOtherRatioStartCropActivity() {
        // The free choice starts CropActivity at once, without a second dialog, tagged
        // "NoRestriction".
        chooseCrop(0);
        Intent free = shadowOf(resizer).getNextStartedActivity();
        assertEquals("NoRestriction", free.getStringExtra("valueOfPosition"));
        // Entry 6 of the ratio list opens a width/height dialog. Its values 5 and 2 become the
        // ratio "5:2", with adjectsize false and position 0 in the intent.
        enter(chooseCrop(1, 6), "5", "2");
        Intent other = shadowOf(resizer).getNextStartedActivity();
        assertEquals("5:2", other.getStringExtra("valueOfPosition"));
        assertFalse(other.getBooleanExtra("adjectsize", true));
        assertEquals(0, other.getIntExtra("positionIs", -1));
    }

    @Test
    public void sizeModeGivesTheExactSize() throws Exception {
        // Size mode, entry 2 of the first dialog, takes pixel dimensions, and the result is
        // exactly 120x80.
        enter(chooseCrop(2), "120", "80");
        assertArrayEquals(new int[]{120, 80}, crop());
    }

    @Test
    public void sizeDialogMessages() {
        Dialog dialog = chooseCrop(2);
        TextView error = dialog.findViewById(R.id.errorTextView);
        // The checks fire in order: an empty width, then a zero, then a width above the photo's
        // 400 px, whose message has the limit appended.
        enter(dialog, "", "80");
        assertEquals(resizer.getString(R.string.enter_valid_width), error.getText().toString());
        enter(dialog, "0", "80");
        assertEquals(resizer.getString(R.string.enter_valid_number_no_zero), error.getText().toString());
        enter(dialog, "401", "80");
        assertEquals(resizer.getString(R.string.photo_width_limit_reached) + " 400", error.getText().toString());
        // None of the rejected entries starts CropActivity.
        assertNull(shadowOf(resizer).getNextStartedActivity());
    }

    @Test
    public void leavingTheScreenWhileACropIsSavedSavesItOnce() throws Exception {
        // getLocalContentProvider gives the in-process provider instance that the resolver's calls
        // reach, so holding its monitor blocks them.
        Object store = resizer.getContentResolver().acquireContentProviderClient("media").getLocalContentProvider();
        synchronized (store) { // the media store stand-in takes one call at a time: the save waits meanwhile
            // The crop result arrives and the screen pauses while the save is blocked; retryCount
            // staying 0 shows the pause did not start a second save.
            resizer.onImageCropped(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888), 0);
            resizerController.pause();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("no shrunken second save", 0, resizer.retryCount);
        }
        // Once the lock is released, the test waits until the saved uri is set and the progress
        // dialog has closed.
        waitUntil(() -> resizer.imageUris.get(1) != null && !resizer.progressDialog.isShowing());
        assertArrayEquals(new int[]{300, 300}, TestImages.size((Uri) resizer.imageUris.get(1)));
        // Exactly one row in the "Photo Resizer" bucket, at the full 300x300, confirms that a
        // single save happened.
        try (Cursor saved = resizer.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{"Photo Resizer"}, null)) {
            assertEquals(1, saved.getCount());
        }
    }

    @Test
    public void unreadablePhotoShowsTheErrorDialog() throws Exception {
        // Row 999 was never inserted, so the crop screen cannot read its image.
        Intent intent = new Intent(resizer, CropActivity.class).putExtra("valueOfPosition", "NoRestriction")
                .setData(Uri.parse("content://media/external/images/media/999"));
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(crop.getString(R.string.check_memory),
                ((TextView) dialog.findViewById(R.id.txtDes)).getText().toString());
        // OK on the error dialog finishes the crop screen.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(crop.isFinishing());
    }
}
