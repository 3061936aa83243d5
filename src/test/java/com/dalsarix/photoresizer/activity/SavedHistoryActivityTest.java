/*
 * Tests the saved-history screen against a fake media store that holds two photos in the "Photo
 * Resizer" folder and one in "Camera". The screen queries that folder off the main thread, so
 * open() polls until either the empty view shows or an adapter is set. The tests check
 * newest-first order, the size label format, opening a photo from the row image or from its
 * dialog, deleting through the dialog, and an empty folder chosen through the "folderPath"
 * preference.
 */
package com.dalsarix.photoresizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.TestImages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedHistoryActivityTest {
    /**
     * Kept so the data of the intents the screen starts can be compared against them; the Camera
     * photo is not kept because it must never be listed.
     */
    private Uri older, newer;

    @Before
    public void setUp() throws Exception {
        TestImages.registerMediaStore();
        older = TestImages.add("Resizer_1.jpg", "Photo Resizer", 300, 200);
        TestImages.add("other.jpg", "Camera", 50, 50);
        newer = TestImages.add("Resizer_2.png", "Photo Resizer", 40, 30);
    }

    /** Opens the screen and waits for its background query. */
    private static SavedHistoryActivity open() throws InterruptedException {
        SavedHistoryActivity activity = Robolectric.buildActivity(SavedHistoryActivity.class).setup().get();
        // Polls up to 3000 times at 10 ms, about 30 seconds, idling the main looper each time so
        // the query's posted result can land; the loop stops once the empty view is no longer GONE
        // or an adapter has been set.
        for (int i = 0; i < 3000 && activity.emptyView.getVisibility() == View.GONE
                && activity.recyclerView.getAdapter() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // One more idle after the loop lets the adapter lay out its rows, so
        // findViewHolderForAdapterPosition has holders to return.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View row(RecyclerView list, int position) {
        // A row that has not been laid out gives a null holder, so a caller reading it fails with
        // a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String sizeText(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txt_size)).getText().toString();
    }

    private static Intent opened(SavedHistoryActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void listsTheFoldersPhotosNewestFirstAndOpensOne() throws Exception {
        SavedHistoryActivity activity = open();
        RecyclerView list = activity.recyclerView;
        // Only two rows, since other.jpg sits in Camera; newer was added last and comes first, so
        // the 40*30 label leads.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(sizeText(list, 0).startsWith("40*30px"));
        // The label is the pixel size followed by an approximate size in KB; the KB figure depends
        // on the encoded file, so only its shape is matched.
        assertTrue(sizeText(list, 1), sizeText(list, 1).matches("300\\*200px \\(~[0-9.]+KB\\)"));

        row(list, 0).findViewById(R.id.imageView).performClick();
        assertEquals(newer, opened(activity).getData());
        row(list, 1).findViewById(R.id.btnViewImage).performClick();
        // The dialog's open action must start the same ShareImageActivity with the same data as
        // tapping the image does.
        ShadowDialog.getLatestDialog().findViewById(R.id.open).performClick();
        assertEquals(older, opened(activity).getData());
    }

    @Test
    public void deletingAPhotoRemovesItFromTheStoreAndTheList() throws Exception {
        SavedHistoryActivity activity = open();
        RecyclerView list = activity.recyclerView;
        row(list, 1).findViewById(R.id.btnViewImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // The delete may post its list update, so the looper is idled before the rows are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getItemCount());
        try (Cursor cursor = activity.getContentResolver().query(older, null, null, null, null)) {
            // The photo counts as gone when the store returns either no cursor or one with no
            // rows.
            assertFalse(cursor != null && cursor.moveToFirst());
        }
        assertTrue(sizeText(list, 0).startsWith("40*30px"));
    }

    @Test
    public void anEmptyFolderShowsTheEmptyView() throws Exception {
        // commit rather than apply, so the folder is stored before the screen reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("folderPath", "Pictures/Holiday").commit();
        SavedHistoryActivity activity = open();
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        // Only the last segment of the path is shown, inside parentheses: "Pictures/Holiday"
        // becomes "( Holiday )".
        assertEquals("( Holiday )", ((TextView) activity.findViewById(R.id.f1)).getText().toString());
    }
}
